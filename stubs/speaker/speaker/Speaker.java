/* The speaker stand-in: a plain device model reached only through Robolectric's Bluetooth shadows. */
package speaker;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.google.gson.Gson;
import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.base.BasePacket;
import com.jieli.bluetooth.bean.response.TargetInfoResponse;
import com.jieli.bluetooth.constant.BluetoothConstant;
import com.jieli.bluetooth.constant.Command;
import com.jieli.bluetooth.tool.ParseHelper;
import com.jieli.bluetooth.utils.CHexConver;
import com.jieli.bluetooth.utils.CommandBuilder;
import com.jieli.bluetooth.utils.ParseDataUtil;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;

/**
 * The story-box speaker, as the app sees it over BLE. It advertises (the "JLAISDK" flag text),
 * accepts a GATT connection with the protocol's service, answers the auth handshake with its link
 * key, limits the MTU, and answers every command from its plain state, which the commands change;
 * it pushes attribute changes (opcode 9) while connected. Told the classic way (opcode 11, way 1),
 * it takes the app's RFCOMM link on its classic side (which takes pairing) and speaks the same
 * frames there.
 * <p>
 * A test drives it: {@code Speaker speaker = new Speaker().turnOn();} then the app scans and
 * connects; the setters change the state as the speaker's own keys would (and push the change);
 * {@link #getCustomFrames()} lists the app's custom (0xFF) frames received, and the app's own frame
 * protocols (content index, plans, play by number, keys, segments, timers; see customFrame) change
 * or report its state: getPlans and getTimer tell it, pushTimer, pushAbState and pushPrivate
 * send the speaker's own frames, getPackets lists the app's packets (commands and replies),
 * setIndexDamaged spoils the index on the way and setIndexLost loses it. The speaker works on its
 * own thread, as a real device's replies come on a Bluetooth thread.
 */
public class Speaker {
    public static final String ADDRESS = "5A:3C:10:20:30:40";
    private static final String EDR_ADDRESS = "5A:3C:10:20:30:41";
    private static final byte[] DEFAULT_LINK_KEY = {0x3a, (byte) 0x91, 0x5c, 0x07, (byte) 0xe2, 0x48, (byte) 0xb6, 0x1d,
            0x73, (byte) 0xc9, 0x2f, (byte) 0x84, 0x0e, (byte) 0xd5, 0x66, (byte) 0xab};
    private static final byte[] AUTH_PASS = {0x02, 'p', 'a', 's', 's'};
    private static final byte[] AUTH_FAIL = {0x02, 'f', 'a', 'i', 'l'};
    private static final AtomicInteger PENDING = new AtomicInteger();
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "speaker");
        t.setDaemon(true);
        return t;
    });
    private final ParseHelper.FrameBuffer frameBuffer = new ParseHelper.FrameBuffer();
    private final SecureRandom random = new SecureRandom();
    private final List<byte[]> customFrames = Collections.synchronizedList(new ArrayList<>());
    private final List<BasePacket> packets = Collections.synchronizedList(new ArrayList<>());
    private BluetoothDevice device;
    private BluetoothDevice edrDevice;
    private BluetoothSocket sppSocket;
    /** the RFCOMM link's stream to the app, once the app speaks over it */
    private OutputStream spp;
    private ScanResult advertised;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyChar;
    private volatile boolean on;
    private boolean connected;
    private boolean authed;
    private byte[] challenge;
    private int sn;

    // plain state
    private String name = "StoryBox";
    private byte[] linkKey = DEFAULT_LINK_KEY.clone();
    private int maxMtu = 185;
    private int mtu = 23;
    private boolean answering = true;
    private int volume = 8;
    private int maxVolume = 16;
    private int battery = 80;
    private String versionName = "1.2.0";
    private boolean classicAddress = true;
    private int functionMask = 0x1F;
    private byte curFunction = CommandBuilder.FUN_MUSIC;
    private boolean playing;
    private int playMode;
    private int timeSec;
    private boolean auxPlaying;
    private boolean fmPlaying;
    private int fmChannel;
    private final int[] fmChannels = {875, 901, 1012};
    private byte[] clock;
    private String dialed;
    /** remote keys with an effect here */
    private static final int KEY_PLAY_MODE = 0x09, KEY_PREVIOUS = 0x13, KEY_NEXT = 0x14;
    /** plans by index; the power-on and power-off timers (enabled, hour, minute) */
    private final Map<Integer, Plan> plans = new TreeMap<>();
    private final int[][] timers = {{0, 7, 30}, {0, 21, 0}};
    /** the content index's format version and the time it was written */
    private static final int INDEX_VERSION = 1;
    private final long indexTime = 1717200000000L;
    private boolean indexDamaged, indexLost;
    /** the storage card: SD card 0 (index 1) with its handle, and its folders and tracks */
    public static final int CARD_INDEX = 1;
    public static final int CARD_HANDLE = 0x5D000001;
    private boolean cardOnline = true;
    private final Entry root = new Entry("/", 0, 0, null);
    /** the card's tracks in folder order; trackIndex is the playing one */
    private final List<Entry> tracks = new ArrayList<>();
    private int trackIndex;

    /**
     * A folder or a track of the card, found by its cluster; a track has a length and may have
     * lyrics (LRC text, sent as UTF-16LE with FF FE first, or as GBK).
     */
    public static class Entry {
        public final String name;
        public final int cluster;
        public final int lengthSec;
        public final String lyrics;
        public final boolean lyricsUtf16;
        public final List<Entry> children = new ArrayList<>();

        Entry(String name, int cluster, int lengthSec, String lyrics) {
            this(name, cluster, lengthSec, lyrics, true);
        }

        Entry(String name, int cluster, int lengthSec, String lyrics, boolean lyricsUtf16) {
            this.name = name;
            this.cluster = cluster;
            this.lengthSec = lengthSec;
            this.lyrics = lyrics;
            this.lyricsUtf16 = lyricsUtf16;
        }

        public boolean isFile() {
            return lengthSec > 0;
        }
    }

    public Speaker() {
        Entry music = folder("润心音乐", 0x10);
        track(music, new Entry("00004安静的午后", 0x104, 120, null));
        track(music, new Entry("森林的早晨", 0x105, 100, null));
        Entry songs = folder("儿歌童谣", 0x11);
        track(songs, new Entry("00001小星星", 0x101, 95,
                "[00:00.00]一闪一闪亮晶晶\n[00:05.00]满天都是小星星\n[00:10.00]挂在天上放光明\n"));
        track(songs, new Entry("00002两只老虎", 0x102, 80, null));
        Entry lunyu = folder("论语", 0x12);
        track(lunyu, new Entry("论语学而第一", 0x103, 180,
                "[00:00.00]学而时习之\n[00:04.50]不亦说乎\n", false));
        track(lunyu, new Entry("00003为政第二", 0x106, 150, null));
        track(folder("其他", 0x13), new Entry("说明", 0x107, 30, null));
        byte[] title = "晨读".getBytes(Charset.forName("GBK"));
        byte[] record = Arrays.copyOf(new byte[]{1, 7, 0, 7, 30, 1, 0, 1, 0, 3, (byte) title.length}, 11 + title.length);
        System.arraycopy(title, 0, record, 11, title.length);
        plans.put(1, new Plan(record));
    }

    private Entry folder(String name, int cluster) {
        Entry folder = new Entry(name, cluster, 0, null);
        root.children.add(folder);
        return folder;
    }

    private void track(Entry folder, Entry track) {
        folder.children.add(track);
        tracks.add(track);
    }

    /**
     * Switches the speaker on and in range: it advertises to the phone (whose Bluetooth is switched
     * on for that) and takes GATT connections.
     */
    public Speaker turnOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        edrDevice = adapter.getRemoteDevice(EDR_ADDRESS);
        shadowOf(edrDevice).setName(name);
        shadowOf(edrDevice).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(edrDevice).setCreatedBond(true);
        advertised = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, System.nanoTime());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertised);
        on = true;
        return this;
    }

    /**
     * Switches the speaker off: it no longer advertises and its link drops.
     */
    public void turnOff() {
        on = false;
        Set<ScanResult> results = ReflectionHelpers.getField(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()), "scanResults");
        results.remove(advertised);
        run(() -> {
            if (connected) {
                connected = false;
                authed = false;
                gatt.disconnect();
            }
        });
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** the speaker's classic side, which takes pairing and the RFCOMM (SPP) link */
    public BluetoothDevice getEdrDevice() {
        return edrDevice;
    }

    /**
     * Takes the app's RFCOMM socket (Robolectric gives one socket to the app and here): what the app
     * writes is read on a thread of its own; from the first bytes on, the speaker answers over it,
     * starting with the auth handshake as over BLE.
     */
    private void listenSpp() {
        if (sppSocket != null) return;
        try {
            sppSocket = edrDevice.createRfcommSocketToServiceRecord(BluetoothConstant.UUID_SPP);
        } catch (IOException e) {
            return;
        }
        InputStream in = shadowOf(sppSocket).getOutputStreamSink();
        OutputStream out = shadowOf(sppSocket).getInputStreamFeeder();
        Thread reader = new Thread(() -> {
            try {
                while (on) {
                    // polled: a pipe's reader waits up to a second for bytes written without a flush
                    int n = in.available();
                    if (n == 0) {
                        Thread.sleep(1);
                        continue;
                    }
                    byte[] data = new byte[n];
                    if (in.read(data) != n) return;
                    run(() -> {
                        if (spp == null) {
                            spp = out;
                            authed = false;
                            challenge = null;
                            frameBuffer.clear();
                        }
                        received(data);
                    });
                }
            } catch (IOException | InterruptedException e) {
                // the link closed
            }
        }, "speaker-spp");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Manufacturer data: vid (2 bytes), then [len, tag, value] messages: 0 flag text, 1 paired flag
     * (0: any phone), 3 pid (2) and show-dialog, 4 EDR address, EDR status and battery.
     */
    private byte[] advertisement() {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        byte[] flag = "JLAISDK".getBytes(StandardCharsets.US_ASCII);
        tlv(msg, 0, flag);
        tlv(msg, 1, new byte[]{0});
        tlv(msg, 3, new byte[]{0x01, 0x00, 0});
        byte[] edr = address(EDR_ADDRESS);
        tlv(msg, 4, new byte[]{edr[0], edr[1], edr[2], edr[3], edr[4], edr[5], 0, (byte) battery});
        byte[] data = msg.toByteArray();
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(data.length + 3);
        adv.write(0xFF);
        adv.write(0x05);
        adv.write(0x02);
        adv.write(data, 0, data.length);
        return adv.toByteArray();
    }

    private static void tlv(ByteArrayOutputStream out, int type, byte[] value) {
        out.write(value.length + 1);
        out.write(type);
        out.write(value, 0, value.length);
    }

    private static byte[] address(String address) {
        byte[] out = new byte[6];
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) out[i] = (byte) Integer.parseInt(parts[i], 16);
        return out;
    }

    // --- GATT ---

    private void onNewGatt(BluetoothGatt newGatt) {
        if (!on) return;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(BluetoothConstant.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluetoothConstant.UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothConstant.UUID_NOTIFICATION,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        run(() -> {
            gatt = newGatt;
            notifyChar = notify;
            app = shadow.getGattCallback();
            shadow.setGattCallback(new Link());
            frameBuffer.clear();
            authed = false;
            challenge = null;
            mtu = 23;
            connected = true;
            newGatt.connect();
        });
    }

    /**
     * Stands between the GATT and the app's callback: a write reaches the speaker after the app has
     * its acknowledgement, and the MTU is capped at the speaker's.
     */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) connected = false;
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int requested, int status) {
            mtu = Math.min(requested, maxMtu);
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] data = characteristic.getValue().clone();
            run(() -> {
                app.onCharacteristicWrite(g, characteristic, status);
                if (connected) received(data);
            });
        }
    }

    private void run(Runnable task) {
        PENDING.incrementAndGet();
        thread.execute(() -> {
            try {
                synchronized (Speaker.this) {
                    task.run();
                }
            } finally {
                PENDING.decrementAndGet();
            }
        });
    }

    /** whether a speaker has work queued: the host's clock waits for it, as a device answers in time */
    static boolean isBusy() {
        return PENDING.get() > 0;
    }

    /** notifies data to the app, cut to the link's MTU */
    private void notifyApp(byte[] data) {
        if (spp != null) {
            try {
                spp.write(data);
                spp.flush();
            } catch (IOException e) {
                spp = null;
            }
            return;
        }
        int block = mtu - 3;
        for (int i = 0; i < data.length; i += block) {
            notifyChar.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + block)));
            app.onCharacteristicChanged(gatt, notifyChar);
        }
    }

    private void received(byte[] data) {
        if (!authed) {
            auth(data);
            return;
        }
        for (BasePacket packet : ParseHelper.findPacketData(frameBuffer.append(data))) {
            packets.add(packet);
            if (packet.getType() != 1) continue;
            if (packet.getOpCode() == 255) customFrames.add(packet.getParamData());
            if (answering) handle(packet);
        }
    }

    /**
     * The handshake: the phone's challenge (17 bytes, 0x00 first) gets its keyed answer; the phone's
     * "pass" gets the speaker's own challenge; the phone's answer to that gets "pass" when right.
     */
    private void auth(byte[] data) {
        if (data.length == 17 && data[0] == 0) {
            notifyApp(answer(data, linkKey));
        } else if (Arrays.equals(data, AUTH_PASS)) {
            challenge = new byte[17];
            random.nextBytes(challenge);
            challenge[0] = 0;
            notifyApp(challenge);
        } else if (challenge != null && data.length == 17) {
            boolean right = Arrays.equals(data, answer(challenge, linkKey));
            authed = right;
            notifyApp(right ? AUTH_PASS : AUTH_FAIL);
        }
    }

    /**
     * The keyed answer to a challenge: 0x01, then four rounds over its 16 bytes (xor the key byte,
     * rotate left 3, add the previous byte and the round), the same transform as the phone's.
     */
    static byte[] answer(byte[] challenge, byte[] key) {
        int[] s = new int[16];
        for (int i = 0; i < 16; i++) s[i] = challenge[i + 1] & 0xFF;
        for (int r = 0; r < 4; r++) {
            for (int i = 0; i < 16; i++) {
                int v = (s[i] ^ (key[(i + r) & 15] & 0xFF)) & 0xFF;
                v = ((v << 3) | (v >> 5)) & 0xFF;
                s[i] = (v + s[(i + 15) & 15] + r) & 0xFF;
            }
        }
        byte[] out = new byte[17];
        out[0] = 1;
        for (int i = 0; i < 16; i++) out[i + 1] = (byte) s[i];
        return out;
    }

    // --- commands ---

    /**
     * Answers one command from the phone.
     */
    private void handle(BasePacket packet) {
        byte[] p = packet.getParamData();
        switch (packet.getOpCode()) {
            case 3:
                reply(packet, 0, targetInfo(p.length >= 4 ? CHexConver.bytesToInt(p) : -1));
                break;
            case Command.CMD_GET_SYS_INFO:
                if (p.length < 5) {
                    reply(packet, 2, null);
                } else {
                    byte[] attrs = sysInfo(p[0], CHexConver.bytesToInt(Arrays.copyOfRange(p, 1, 5)));
                    reply(packet, attrs == null ? 2 : 0, attrs);
                }
                break;
            case Command.CMD_SET_SYS_INFO:
                reply(packet, setSysInfo(p) ? 0 : 2, null);
                break;
            case Command.CMD_FUNCTION:
                reply(packet, p.length >= 2 && function(p[0], p[1], Arrays.copyOfRange(p, 2, p.length)) ? 0 : 2, null);
                break;
            case 11:
                reply(packet, 0, null);
                if (p.length == 1 && p[0] == 1) listenSpp();
                break;
            case Command.CMD_CLASSIC_WAKE_UP:
                reply(packet, 0, null);
                break;
            case 209:
                int wanted = p.length >= 2 ? CHexConver.bytesToInt(p[0], p[1]) : 0;
                int accepted = Math.min(wanted, maxMtu);
                reply(packet, 0, new byte[]{(byte) (accepted >> 8), (byte) accepted});
                break;
            case Command.CMD_START_FILE_BROWSE:
                browse(packet, p);
                break;
            case Command.CMD_START_LRC_GET:
                lyrics(packet, p);
                break;
            case 255:
                customFrame(packet, p);
                break;
            default:
                if (packet.getHasResponse() == 1) reply(packet, 2, null);
                break;
        }
    }

    /**
     * Answers an app custom frame {@code 00 01 code [sub] ...} with a status (2 for a frame it does
     * not know), then pushes what follows from it:
     * <ul>
     * <li>{@code code} alone: a remote key; previous, next and play mode act;
     * <li>{@code 18 03 crcH crcL}: status 0 when the content index's checksum is that, else 1;
     *     {@code 18 00}: the index frame in {@code 18 01} chunks, then {@code 18 02};
     * <li>{@code 02 03}: the stored plans pushed as {@code 02 03 records}; {@code 02 01 record}
     *     stores (switches on) the plan, {@code 02 02 idx} switches it off (drops it);
     * <li>{@code 07 01|02 hi lo}: plays the track with that number (status 1: none);
     * <li>{@code 0D} and six 2-byte values: the segment setting, taken;
     * <li>{@code 0E|17 02 en h m}: the power-on or power-off timer, stored when valid, with the
     *     result pushed as {@code 0E|17 02 ok}.
     * </ul>
     */
    private void customFrame(BasePacket packet, byte[] f) {
        int code = f.length >= 3 && f[0] == 0 && f[1] == 1 ? f[2] & 0xFF : -1;
        int sub = f.length >= 4 ? f[3] : -1;
        int status = 2;
        Runnable then = null;
        if (f.length == 3 && code >= 0) {
            status = 0;
            if (code == KEY_PREVIOUS) playTrack((trackIndex + tracks.size() - 1) % tracks.size());
            if (code == KEY_NEXT) playTrack((trackIndex + 1) % tracks.size());
            if (code == KEY_PLAY_MODE) setPlayMode((playMode + 1) % 4);
        } else if (code == 0x18 && (sub == 3 && f.length == 6 || sub == 0 && f.length == 4)) {
            status = !cardOnline ? 2 : sub == 0 || CHexConver.bytesToInt(f[4], f[5]) == indexCrc(indexFrame()) ? 0 : 1;
            if (sub == 0 && cardOnline) then = this::sendIndex;
        } else if (code == 0x02 && sub == 3 && f.length == 4) {
            status = 0;
            then = () -> {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(f, 0, 4);
                for (Plan plan : plans.values()) out.write(plan.record, 0, plan.record.length);
                send(255, 0, out.toByteArray(), true);
            };
        } else if (code == 0x02 && sub == 1 && f.length >= 15 && f.length == 15 + (f[14] & 0xFF)) {
            plans.put(f[4] & 0xFF, new Plan(Arrays.copyOfRange(f, 4, f.length)));
            status = 0;
        } else if (code == 0x02 && sub == 2 && f.length == 5) {
            status = plans.remove(f[4] & 0xFF) != null ? 0 : 1;
        } else if (code == 0x07 && (sub == 1 || sub == 2) && f.length == 6) {
            int index = trackByNumber(CHexConver.bytesToInt(f[4], f[5]));
            status = index < 0 ? 1 : 0;
            if (index >= 0) then = () -> playTrack(index);
        } else if (code == 0x0D && f.length == 15) {
            status = 0;
        } else if ((code == 0x0E || code == 0x17) && sub == 2 && f.length == 7) {
            boolean valid = (f[4] == 0 || f[4] == 1) && f[5] >= 0 && f[5] < 24 && f[6] >= 0 && f[6] < 60;
            if (valid) timers[code == 0x0E ? 0 : 1] = new int[]{f[4], f[5], f[6]};
            status = 0;
            then = () -> send(255, 0, new byte[]{0, 1, (byte) code, 2, (byte) (valid ? 1 : 0)}, true);
        }
        reply(packet, status, null);
        if (then != null) then.run();
    }

    /** the card's track whose name starts with that five-digit number, or -1 */
    private int trackByNumber(int number) {
        for (int i = 0; i < tracks.size(); i++) {
            String name = tracks.get(i).name;
            if (name.length() >= 5 && name.substring(0, 5).matches("[0-9]{5}") && Integer.parseInt(name.substring(0, 5)) == number) return i;
        }
        return -1;
    }

    /**
     * The content index: a JSON array of the card's folders (parent "root", type 0) and tracks
     * (parent: their folder's name, type 1), zlib-compressed, after a 16-byte head: the checksum
     * (2, the 16-bit sum of every byte after it), the version, the zip flag (1), the length of what
     * follows the head (4) and the time the index was written (8, ms), all big-endian.
     */
    private byte[] indexFrame() {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Entry folder : root.children) {
            items.add(indexItem(folder, "root"));
            for (Entry track : folder.children) items.add(indexItem(track, folder.name));
        }
        Deflater deflater = new Deflater();
        deflater.setInput(new Gson().toJson(items).getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) zip.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        ByteBuffer frame = ByteBuffer.allocate(16 + zip.size());
        frame.putShort((short) 0).put((byte) INDEX_VERSION).put((byte) 1).putInt(zip.size()).putLong(indexTime).put(zip.toByteArray());
        byte[] out = frame.array();
        int crc = indexCrc(out);
        out[0] = (byte) (crc >> 8);
        out[1] = (byte) crc;
        return out;
    }

    private static Map<String, Object> indexItem(Entry entry, String parent) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("name", entry.name);
        item.put("cluster", entry.cluster);
        item.put("parent", parent);
        item.put("type", entry.isFile() ? 1 : 0);
        return item;
    }

    private static int indexCrc(byte[] frame) {
        int sum = 0;
        for (int i = 2; i < frame.length; i++) sum += frame[i] & 0xFF;
        return sum & 0xFFFF;
    }

    /**
     * sends the index frame in chunks, then its end; a damaged index has one byte changed on the way,
     * a lost one loses its chunks
     */
    private void sendIndex() {
        byte[] frame = indexFrame();
        if (indexDamaged) frame[frame.length - 1] ^= 0x01;
        for (int i = 0; i < frame.length && !indexLost; i += 180) {
            byte[] chunk = new byte[4 + Math.min(180, frame.length - i)];
            chunk[1] = 1;
            chunk[2] = 0x18;
            chunk[3] = 1;
            System.arraycopy(frame, i, chunk, 4, chunk.length - 4);
            send(255, 0, chunk, true);
        }
        send(255, 0, new byte[]{0, 1, 0x18, 2}, true);
    }

    /**
     * A stored plan: its record as the list reply carries it (index, begin hour and minute, end hour
     * and minute, weekday 1-7, first and last track number (2 each), title length, GBK title).
     */
    public static class Plan {
        public final int index, bHour, date, eNum;
        final byte[] record;

        Plan(byte[] r) {
            record = r;
            index = r[0] & 0xFF;
            bHour = r[1];
            date = r[5];
            eNum = CHexConver.bytesToInt(r[8], r[9]);
        }
    }

    private void reply(BasePacket request, int status, byte[] payload) {
        if (request.getHasResponse() != 1) return;
        BasePacket packet = new BasePacket();
        packet.setType(0);
        packet.setOpCode(request.getOpCode());
        packet.setOpCodeSn(request.getOpCodeSn());
        packet.setStatus(status);
        packet.setParamData(payload == null ? new byte[0] : payload);
        notifyApp(ParseHelper.packSendBasePacket(packet));
    }

    /** sends a command of the speaker's own to the app, after what the speaker is doing now */
    private void send(int opCode, int xmOpCode, byte[] param, boolean wantReply) {
        BasePacket packet = new BasePacket();
        packet.setType(1);
        packet.setHasResponse(wantReply ? 1 : 0);
        packet.setOpCode(opCode);
        packet.setXmOpCode(xmOpCode);
        sn = (sn + 1) & 0xFF;
        packet.setOpCodeSn(sn);
        packet.setParamData(param);
        byte[] frame = ParseHelper.packSendBasePacket(packet);
        run(() -> {
            if (connected && authed) notifyApp(frame);
        });
    }

    private byte[] targetInfo(int mask) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Object[][] fields = {
                {TargetInfoResponse.VERSION_NAME, versionName.getBytes()},
                {TargetInfoResponse.PROTOCOL_VERSION, "1.0".getBytes()},
                {TargetInfoResponse.EDR_ADDR, classicAddress ? address(EDR_ADDRESS) : null},
                {TargetInfoResponse.BLE_ADDR, address(ADDRESS)},
                {TargetInfoResponse.EDR_STATUS, new byte[]{0}},
                {TargetInfoResponse.FUNCTION_MASK, CHexConver.intToBigBytes(functionMask)},
                {TargetInfoResponse.CUR_FUNCTION, new byte[]{curFunction}},
                {TargetInfoResponse.VOLUME, new byte[]{(byte) volume}},
                {TargetInfoResponse.MAX_VOL, new byte[]{(byte) maxVolume}},
                {TargetInfoResponse.QUANTITY, new byte[]{(byte) battery}},
        };
        for (Object[] field : fields) {
            int type = (Integer) field[0];
            if ((mask & (1 << type)) != 0 && field[1] != null) tlv(out, type, (byte[]) field[1]);
        }
        return out.toByteArray();
    }

    /**
     * [function][len, type, value]... for the attributes of the function the mask asks for, or null
     * for a function the speaker lacks.
     */
    private byte[] sysInfo(byte function, int mask) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(function);
        for (int type = 0; type < 32; type++) {
            if ((mask & (1 << type)) == 0) continue;
            byte[] value = attr(function, type);
            if (value != null) tlv(out, type, value);
        }
        return function == CommandBuilder.FUN_PUBLIC || function == CommandBuilder.FUN_MUSIC
                || function == CommandBuilder.FUN_AUX || function == CommandBuilder.FUN_FM ? out.toByteArray() : null;
    }

    /** one attribute's value, or null when the speaker has none of that type */
    private byte[] attr(byte function, int type) {
        if (function == CommandBuilder.FUN_PUBLIC) {
            switch (type) {
                case 0: return new byte[]{(byte) battery};
                case 1: return new byte[]{(byte) volume};
                case 2: {
                    byte[] out = new byte[17];
                    out[0] = (byte) (cardOnline ? 1 << CARD_INDEX : 0);
                    System.arraycopy(CHexConver.intToBigBytes(CARD_HANDLE), 0, out, 1 + 4 * CARD_INDEX, 4);
                    return out;
                }
                case 4: return new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                case 5: return "MP3|WAV".getBytes();
                case 6: return new byte[]{curFunction};
                default: return null;
            }
        }
        if (function == CommandBuilder.FUN_MUSIC) {
            Entry track = tracks.get(trackIndex);
            switch (type) {
                case 0: {
                    byte[] total = CHexConver.intToBigBytes(track.lengthSec), cur = CHexConver.intToBigBytes(timeSec);
                    return new byte[]{(byte) (playing ? 1 : 0), total[0], total[1], total[2], total[3],
                            cur[0], cur[1], cur[2], cur[3], (byte) CARD_INDEX};
                }
                case 1: {
                    byte[] cluster = CHexConver.intToBigBytes(track.cluster);
                    byte[] nameBytes = track.name.getBytes(StandardCharsets.UTF_16LE);
                    byte[] out = new byte[5 + nameBytes.length];
                    System.arraycopy(cluster, 0, out, 0, 4);
                    System.arraycopy(nameBytes, 0, out, 5, nameBytes.length);
                    return out;
                }
                case 2: return new byte[]{(byte) playMode};
                default: return null;
            }
        }
        if (function == CommandBuilder.FUN_AUX && type == 0) return new byte[]{(byte) (auxPlaying ? 1 : 0)};
        if (function == CommandBuilder.FUN_FM) {
            if (type == 0) {
                int freq = fmChannels[fmChannel];
                return new byte[]{(byte) (fmPlaying ? 1 : 0), (byte) fmChannel, (byte) (freq / 10), (byte) (freq % 10), 0};
            }
            if (type == 1) {
                byte[] out = new byte[1 + 3 * fmChannels.length];
                out[0] = (byte) fmChannels.length;
                for (int i = 0; i < fmChannels.length; i++) {
                    out[1 + 3 * i] = (byte) i;
                    out[2 + 3 * i] = (byte) (fmChannels[i] / 10);
                    out[3 + 3 * i] = (byte) (fmChannels[i] % 10);
                }
                return out;
            }
        }
        return null;
    }

    private boolean cardReady(byte[] handle) {
        return cardOnline && CHexConver.bytesToInt(handle) == CARD_HANDLE;
    }

    /**
     * A browse request ([type][readNum][startIndex, 2][devHandler, 4][clusters, 4 each]): type 0
     * sends the folder's entries from startIndex as data (sub-op 12), at most readNum, then ends
     * the listing (opcode 13, reason 1 at the folder's end, else 0); type 1 plays the track whose
     * cluster ends the path.
     */
    private void browse(BasePacket packet, byte[] p) {
        if (p.length < 8 || (p.length - 8) % 4 != 0 || !cardReady(Arrays.copyOfRange(p, 4, 8))) {
            reply(packet, 1, null);
            return;
        }
        List<Integer> path = new ArrayList<>();
        for (int i = 8; i < p.length; i += 4) path.add(CHexConver.bytesToInt(Arrays.copyOfRange(p, i, i + 4)));
        if (p[0] == 1) {
            int index = -1;
            for (int i = 0; i < tracks.size(); i++) {
                if (!path.isEmpty() && tracks.get(i).cluster == path.get(path.size() - 1)) index = i;
            }
            reply(packet, index < 0 ? 1 : 0, null);
            if (index >= 0) playTrack(index);
            return;
        }
        Entry folder = root;
        for (int cluster : path) {
            Entry next = null;
            for (Entry child : folder.children) {
                if (!child.isFile() && child.cluster == cluster) next = child;
            }
            if (next == null) {
                reply(packet, 1, null);
                return;
            }
            folder = next;
        }
        reply(packet, 0, null);
        int start = Math.max(CHexConver.bytesToInt(p[2], p[3]) - 1, 0);
        int end = Math.min(folder.children.size(), start + (p[1] & 0xFF));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = start; i < end; i++) {
            Entry entry = folder.children.get(i);
            byte[] name = entry.name.getBytes(StandardCharsets.UTF_16LE);
            byte[] cluster = CHexConver.intToBigBytes(entry.cluster);
            int fileNum = entry.isFile() ? tracks.indexOf(entry) + 1 : 0;
            byte[] head = {(byte) (entry.isFile() ? 1 : 0), cluster[0], cluster[1], cluster[2], cluster[3],
                    (byte) (fileNum >> 8), (byte) fileNum, (byte) name.length};
            if (data.size() + head.length + name.length > 200) {
                send(1, 12, data.toByteArray(), false);
                data.reset();
            }
            data.write(head, 0, head.length);
            data.write(name, 0, name.length);
        }
        if (data.size() > 0) send(1, 12, data.toByteArray(), false);
        send(13, 0, new byte[]{(byte) (end >= folder.children.size() ? 1 : 0)}, true);
    }

    /**
     * A lyric request ([devHandler, 4][cluster, 4]): the track's lyrics as data (sub-op 15), each
     * packet [1 on the last][bytes], then the end (opcode 16, status 0). Status 1 when the card is
     * not there or the track has no lyrics.
     */
    private void lyrics(BasePacket packet, byte[] p) {
        Entry track = null;
        if (p.length == 8 && cardReady(Arrays.copyOfRange(p, 0, 4))) {
            int cluster = CHexConver.bytesToInt(Arrays.copyOfRange(p, 4, 8));
            for (Entry entry : tracks) {
                if (entry.cluster == cluster && entry.lyrics != null) track = entry;
            }
        }
        reply(packet, track == null ? 1 : 0, null);
        if (track == null) return;
        byte[] text = track.lyricsUtf16 ? track.lyrics.getBytes(StandardCharsets.UTF_16LE) : track.lyrics.getBytes(Charset.forName("GBK"));
        byte[] bytes = text;
        if (track.lyricsUtf16) {
            bytes = new byte[text.length + 2];
            bytes[0] = (byte) 0xFF;
            bytes[1] = (byte) 0xFE;
            System.arraycopy(text, 0, bytes, 2, text.length);
        }
        for (int i = 0; i < bytes.length; i += 100) {
            int end = Math.min(bytes.length, i + 100);
            byte[] chunk = new byte[1 + end - i];
            chunk[0] = (byte) (end == bytes.length ? 1 : 0);
            System.arraycopy(bytes, i, chunk, 1, end - i);
            send(1, 15, chunk, false);
        }
        send(16, 0, new byte[]{0}, true);
    }

    private boolean setSysInfo(byte[] p) {
        if (p.length < 1 || p[0] != CommandBuilder.FUN_PUBLIC) return false;
        List<AttrBean> attrs = ParseDataUtil.coverParamDataToAttrBeans(Arrays.copyOfRange(p, 1, p.length));
        if (attrs == null || attrs.isEmpty()) return false;
        for (AttrBean attr : attrs) {
            if (attr.getType() != CommandBuilder.ATTR_VOLUME || attr.getAttrData().length != 1) return false;
            changeVolume(attr.getAttrData()[0] & 0xFF);
        }
        return true;
    }

    /**
     * Runs a function command; false for one the speaker does not know.
     */
    private boolean function(byte function, byte cmd, byte[] extend) {
        switch (function) {
            case CommandBuilder.FUN_MUSIC:
                switch (cmd) {
                    case CommandBuilder.MUSIC_PLAY_OR_PAUSE: setPlaying(!playing); return true;
                    case CommandBuilder.MUSIC_PREV: case CommandBuilder.RESTORE_PREV: playTrack((trackIndex + tracks.size() - 1) % tracks.size()); return true;
                    case CommandBuilder.MUSIC_NEXT: case CommandBuilder.RESTORE_NEXT: playTrack((trackIndex + 1) % tracks.size()); return true;
                    case CommandBuilder.MUSIC_NEXT_MODE: case CommandBuilder.RESTORE_MODE: setPlayMode((playMode + 1) % 4); return true;
                    case CommandBuilder.RESTORE_PLAY: setPlaying(true); return true;
                    case CommandBuilder.RESTORE_PAUSE: setPlaying(false); return true;
                    default: return false;
                }
            case CommandBuilder.FUN_PUBLIC:
                if (cmd != CommandBuilder.PUBLIC_RESTORE) return false;
                changeVolume(8);
                setPlayMode(0);
                setPlaying(false);
                return true;
            case CommandBuilder.FUN_AUX:
                if (cmd != CommandBuilder.AUX_PLAY_OR_PAUSE) return false;
                auxPlaying = !auxPlaying;
                push(CommandBuilder.FUN_AUX, 0);
                return true;
            case CommandBuilder.FUN_RTC:
                if (cmd != CommandBuilder.RTC_SET_TIME || extend.length != 7) return false;
                clock = extend;
                return true;
            case CommandBuilder.FUN_BT:
                if (cmd != CommandBuilder.BT_DIAL || extend.length == 0) return false;
                dialed = new String(extend);
                return true;
            default:
                return false;
        }
    }

    /** pushes the attributes of a function to the app (opcode 9) */
    private void push(byte function, int... types) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(function);
        for (int type : types) {
            byte[] value = attr(function, type);
            if (value != null) tlv(out, type, value);
        }
        send(9, 0, out.toByteArray(), false);
    }

    // --- state; every change is pushed while connected ---

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized int getMaxVolume() {
        return maxVolume;
    }

    public synchronized void setVolume(int volume) {
        changeVolume(volume);
    }

    private void changeVolume(int value) {
        volume = Math.max(0, Math.min(maxVolume, value));
        push(CommandBuilder.FUN_PUBLIC, 1);
    }

    public synchronized int getBattery() {
        return battery;
    }

    private void setPlaying(boolean playing) {
        this.playing = playing;
        push(CommandBuilder.FUN_MUSIC, 0);
    }

    private void setPlayMode(int playMode) {
        this.playMode = playMode;
        push(CommandBuilder.FUN_MUSIC, 2);
    }

    /** the card's tracks in folder order */
    public synchronized List<Entry> getTracks() {
        return new ArrayList<>(tracks);
    }

    public synchronized Entry getTrack() {
        return tracks.get(trackIndex);
    }

    /** plays the track at index from its start */
    public synchronized void playTrack(int index) {
        trackIndex = index;
        timeSec = 0;
        playing = true;
        push(CommandBuilder.FUN_MUSIC, 1, 0);
    }

    /** puts the card in or takes it out */
    public synchronized void setCardOnline(boolean online) {
        cardOnline = online;
        push(CommandBuilder.FUN_PUBLIC, 2);
    }

    public synchronized byte[] getClock() {
        return clock;
    }

    public synchronized String getDialed() {
        return dialed;
    }

    /** the key the speaker answers challenges with (the phone's is DEFAULT_LINK_KEY) */
    public synchronized void setLinkKey(byte[] key) {
        linkKey = key.clone();
    }

    /** with false the speaker takes commands but answers none */
    public synchronized void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** the custom (0xFF) frames the app sent, in order */
    public List<byte[]> getCustomFrames() {
        synchronized (customFrames) {
            return new ArrayList<>(customFrames);
        }
    }

    /** sends a custom frame of the speaker's own to the app (opcode 0xFF, wanting a reply) */
    public synchronized void pushCustom(byte[] frame) {
        send(255, 0, frame, true);
    }

    /** sends a private command of the speaker's own to the app (opcode 240: custom op, then its data), wanting a reply */
    public synchronized void pushPrivate(byte[] frame) {
        send(240, 0, frame, true);
    }

    /** the packets the app sent after the handshake (its commands and its replies), in order */
    public List<BasePacket> getPackets() {
        synchronized (packets) {
            return new ArrayList<>(packets);
        }
    }

    /** with false the speaker reports no classic address in its target info, as a BLE-only device */
    public synchronized void setClassicAddress(boolean classicAddress) {
        this.classicAddress = classicAddress;
    }

    /** the stored plans by index */
    public synchronized List<Plan> getPlans() {
        return new ArrayList<>(plans.values());
    }

    /** the power-on (0x0E) or power-off (0x17) timer: enabled (0/1), hour, minute */
    public synchronized int[] getTimer(int code) {
        return timers[code == 0x0E ? 0 : 1].clone();
    }

    /** pushes the power-on (0x0E) or power-off (0x17) timer's state, as the speaker's timer key does */
    public synchronized void pushTimer(int code) {
        int[] t = getTimer(code);
        send(255, 0, new byte[]{0, 1, (byte) code, 1, (byte) t[0], (byte) t[1], (byte) t[2]}, true);
    }

    /** pushes the A-B repeat state (repeating or not), as the speaker's A-B key does */
    public synchronized void pushAbState(boolean repeating) {
        send(255, 0, new byte[]{0, 1, 0x0A, 3, (byte) (repeating ? 1 : 0)}, true);
    }

    /** with true the index frame is damaged on the way to the app (one byte changed) */
    public synchronized void setIndexDamaged(boolean damaged) {
        indexDamaged = damaged;
    }

    /** with true the index frame's chunks are lost on the way to the app; only its end arrives */
    public synchronized void setIndexLost(boolean lost) {
        indexLost = lost;
    }
}
