/*
 * Drives BluetoothClient and JL_BluetoothManager against a powered-on Speaker under Robolectric.
 * The tests cover scanning, connecting and device info, write refusals, retries and timeouts,
 * custom and private data, card and lyric reads, history removal and classic-priority links. setUp
 * fetches the client and manager singletons only after Host has reset the protocol layer. It then
 * registers one event listener and one lyric observer, which append every callback into the
 * fields. Each test acts and then polls those fields with Host.runUntil until its condition holds
 * or the time limit passes. Most tests call connect() first, because commands, card queries and
 * lyric reads need a live link.
 */
package com.jieli.bjbsstorybox.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Looper;

import com.jieli.bjbsstorybox.bluetooth.bean.EqInfo;
import com.jieli.bjbsstorybox.bluetooth.bean.MusicNameInfo;
import com.jieli.bjbsstorybox.bluetooth.bean.VolumeInfo;
import com.jieli.bjbsstorybox.utils.ContextUtil;
import com.jieli.bluetooth.bean.HistoryBluetoothDevice;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.BasePacket;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.base.CommandWithResponse;
import com.jieli.bluetooth.bean.command.CustomDataCmd;
import com.jieli.bluetooth.impl.JL_BluetoothManager;
import com.jieli.bluetooth.interfaces.IActionCallback;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.filebrowse.CHexConverUtil;
import com.jieli.filebrowse.FileBrowseManager;
import com.jieli.filebrowse.bean.FileStruct;
import com.jieli.filebrowse.bean.SDCardBean;
import com.jieli.filebrowse.interfaces.lrc.LrcReadObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import me.wcy.lrcview.LrcView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import speaker.BondingDeviceShadow;
import speaker.Host;
import speaker.Speaker;

/**
 * The protocol layer's jobs as the app runs them: BluetoothClient, JL_BluetoothManager, the
 * Bluetooth operation, Robolectric's shadows and the speaker stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BondingDeviceShadow.class)
public class BluetoothClientTest {
    /**
     * Each list collects one kind of callback. Copy-on-write lists let the runUntil predicates
     * iterate them while callbacks are still appending, without a ConcurrentModificationException.
     */
    private final List<BluetoothDevice> found = new CopyOnWriteArrayList<>();
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final List<Integer> volumes = new CopyOnWriteArrayList<>();
    private final List<String> names = new CopyOnWriteArrayList<>();
    private final List<EqInfo> eqs = new CopyOnWriteArrayList<>();
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    private final List<CommandBase> commands = new CopyOnWriteArrayList<>();
    /**
     * Both slots stay null until set, which is what the tests poll for. lrc gets a cache path on
     * success or "failed <code>" on failure, and reply gets the last command response.
     */
    private final String[] lrc = new String[1];
    private final CommandBase[] reply = new CommandBase[1];
    private Speaker speaker;
    private BluetoothClient client;
    private JL_BluetoothManager manager;

    @Before
    public void setUp() {
        // The permissions, the reset and the context all come before the getInstance calls, so the
        // client and manager used below are the ones this test starts with.
        Host.grantBluetoothPermissions();
        Host.resetProtocolLayer();
        ContextUtil.setContext(RuntimeEnvironment.getApplication());
        speaker = new Speaker().turnOn();
        client = BluetoothClient.getInstance();
        manager = JL_BluetoothManager.getInstance(RuntimeEnvironment.getApplication());
        // One listener feeds every list. The tests read status 1 as a finished connect and status
        // 2 as a failed or dropped link.
        client.registerEventListener(new BluetoothEventCallbackImpl() {
            @Override
            public void onDiscovery(BluetoothDevice device) {
                found.add(device);
            }

            @Override
            public void onConnection(BluetoothDevice device, int status) {
                statuses.add(status);
            }

            @Override
            public void onDeviceCommand(BluetoothDevice device, CommandBase command) {
                commands.add(command);
            }

            @Override
            public void onVolumeChange(VolumeInfo volumeInfo) {
                volumes.add(volumeInfo.getVolume());
            }

            @Override
            public void onMusicNameChange(MusicNameInfo musicNameInfo) {
                names.add(musicNameInfo.getName());
            }

            @Override
            public void onEqChange(EqInfo eqInfo) {
                eqs.add(eqInfo);
            }

            @Override
            public void onError(BaseError error) {
                // Only the sub-code is kept, and the tests match it against exact values such as
                // 12290.
                errors.add(error.getSubCode());
            }
        });
        // The "failed " prefix lets the single lrc slot tell a finished read, which gives a path,
        // from a failed one, which gives a code.
        FileBrowseManager.getInstance().addLrcReadObserver(new LrcReadObserver() {
            @Override
            public void onLrcReadStart() {
            }

            @Override
            public void onLrcReadStop(String path) {
                lrc[0] = path;
            }

            @Override
            public void onLrcReadFailed(int code) {
                lrc[0] = "failed " + code;
            }
        });
    }

    /**
     * Fails the calling test unless the client reports a link within 10000 ms of Host time.
     */
    private void connect() {
        client.connectToDevice(speaker.getDevice());
        assertTrue(Host.runUntil(() -> client.isConnected(), 10000));
    }

    /**
     * Shared by every custom-command test. Errors are ignored, so a send that only fails leaves
     * reply[0] null and the caller's poll times out.
     */
    private final CommandCallback replyCallback = new CommandCallback() {
        @Override
        public void onCommandResponse(CommandBase command) {
            reply[0] = command;
        }

        @Override
        public void onErrCode(BaseError error) {
        }
    };

    @Test
    public void scanFindsTheSpeaker() {
        // The scan passes once onDiscovery has reported the Speaker's own BluetoothDevice.
        client.startScan();
        assertTrue(Host.runUntil(() -> found.contains(speaker.getDevice()), 5000));
    }

    @Test
    public void connectFillsDeviceInfoFromTheSpeaker() {
        // After connect, the client's DeviceInfo must mirror the Speaker's volume, maximum volume
        // and battery, and carry exactly 0x1F as its function mask.
        connect();
        assertTrue(statuses.contains(1));
        DeviceInfo info = client.getDeviceInfo();
        assertEquals(speaker.getVolume(), info.getVolume());
        assertEquals(speaker.getMaxVolume(), info.getMaxVolume());
        assertEquals(speaker.getBattery(), info.getBattery());
        assertEquals(0x1F, info.getFuctionMask());
        // Even with a null callback, the EQ query must report through onEqChange, and the first
        // value must be ten zero bytes.
        client.getEqInfo(null);
        assertTrue(Host.runUntil(() -> !eqs.isEmpty(), 5000));
        assertArrayEquals(new byte[10], eqs.get(0).getValue());
    }

    /** the phone's stack, busy with another GATT operation when the first descriptor write comes */
    @Implements(BluetoothGatt.class)
    public static class FirstDescriptorWriteRefused extends ShadowBluetoothGatt {
        /**
         * Counts writeDescriptor calls. It is static, so each test using this shadow must reset it
         * first.
         */
        static int refusals;

        @Implementation
        @Override
        protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            // The post-increment decides which call fails. The first call sees 0, returns false
            // and never reaches the real write, leaving 1. Every later call sees a positive count
            // and delegates to the shadow, so the second call writes and leaves 2.
            return refusals++ > 0 && super.writeDescriptor(descriptor);
        }
    }

    @Test
    @Config(shadows = FirstDescriptorWriteRefused.class)
    public void aRefusedDescriptorWriteIsRetriedAndTheConnectionCompletes() {
        FirstDescriptorWriteRefused.refusals = 0;
        connect();
        // Exactly two writes means the refused first one was retried once; any further descriptor
        // write would break this count.
        assertEquals(2, FirstDescriptorWriteRefused.refusals);
    }

    @Test
    public void writesTheStackRefusesFailWithAnErrorAndLaterCommandsStillGoOut() {
        connect();
        // The live GATT's shadow lets the test force the result of characteristic writes.
        ShadowBluetoothGatt gatt = shadowOf(manager.getBluetoothOperation().getConnectedBluetoothGatt());
        // While every write is refused as busy, the send must surface sub-code 12290 through
        // onError.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        client.sendCustomCmd(new byte[]{0x00, 0x01, 0x04}, replyCallback);
        assertTrue(Host.runUntil(() -> errors.contains(12290), 10000));
        // Once writes succeed again, the reply must still arrive with status 0, so the refusal
        // does not block what is sent next.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        assertTrue(Host.runUntil(() -> reply[0] != null, 10000));
        assertEquals(0, reply[0].getStatus());
    }

    @Test
    public void connectingTheConnectedSpeakerAgainKeepsItsLink() {
        connect();
        // This is a second connect to the device that is already linked. The 60 s main-looper idle
        // runs any delayed work it scheduled, and the link must survive with no status 2 reported.
        client.connectToDevice(speaker.getDevice());
        Host.run(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Host.run(1000);
        assertTrue(client.isConnected());
        assertFalse(statuses.contains(2));
    }

    @Test
    public void withNoMtuChangeTheConnectionIsHandledOnce() {
        // With the MTU option set to 20, exactly one packet of type 1 and op code 3 may reach the
        // Speaker, even after 3 extra seconds.
        manager.getBluetoothOption().setMtu(20);
        connect();
        Host.run(3000);
        assertEquals(1, speaker.getPackets().stream().filter(p -> p.getType() == 1 && p.getOpCode() == 3).count());
    }

    @Test
    public void aSpeakerReportingNoClassicAddressConnects() {
        // The Speaker leaves out its classic address, and the connect must still finish without a
        // status 2.
        speaker.setClassicAddress(false);
        connect();
        assertFalse(statuses.contains(2));
    }

    @Test
    public void volumeStepsClampAtZeroAndTheReportedMaximum() {
        connect();
        int max = speaker.getMaxVolume();
        // Waiting for the client's DeviceInfo to reach max before stepping makes sure the step
        // starts from the top. Clearing volumes keeps earlier reports out of the check.
        speaker.setVolume(max);
        assertTrue(Host.runUntil(() -> client.getDeviceInfo().getVolume() == max, 5000));
        volumes.clear();
        client.adjustVolmeUp();
        // A step up at the maximum must report max again and leave the Speaker at max.
        assertTrue(Host.runUntil(() -> volumes.contains(max), 5000));
        assertEquals(max, speaker.getVolume());

        speaker.setVolume(0);
        assertTrue(Host.runUntil(() -> client.getDeviceInfo().getVolume() == 0, 5000));
        volumes.clear();
        client.adjustVolmeDown();
        // At zero, a step down must report 0, and the next step up must bring the Speaker to 1.
        assertTrue(Host.runUntil(() -> volumes.contains(0), 5000));
        client.adjustVolmeUp();
        assertTrue(Host.runUntil(() -> speaker.getVolume() == 1, 5000));
    }

    @Test
    public void customCommandReachesTheSpeakerAndItsReplyTheCallback() {
        connect();
        byte[] frame = {0x00, 0x01, 0x04};
        // The bytes must arrive unchanged as the Speaker's first custom frame, and the reply must
        // carry status 0.
        client.sendCustomCmd(frame, replyCallback);
        assertTrue(Host.runUntil(() -> reply[0] != null, 5000));
        assertEquals(0, reply[0].getStatus());
        assertArrayEquals(frame, speaker.getCustomFrames().get(0));
    }

    @Test
    public void privateCustomDataOfTheSpeakerReachesTheListenersAndIsAnswered() {
        connect();
        // From this frame, the second byte must come out as private op code 7 and the bytes after
        // it as the data. The app must then answer with exactly one reply packet.
        speaker.pushPrivate(new byte[]{1, 7, 0x11, 0x22});
        assertTrue(Host.runUntil(() -> commands.stream().anyMatch(c -> c instanceof CustomDataCmd), 5000));
        CustomDataCmd data = (CustomDataCmd) commands.stream().filter(c -> c instanceof CustomDataCmd).findFirst().get();
        assertEquals(7, data.getParam().getPrivateOpCode());
        assertArrayEquals(new byte[]{0x11, 0x22}, data.getParam().getData());
        assertTrue(Host.runUntil(() -> replies().size() == 1, 5000));
        assertEquals(240, replies().get(0).getOpCode());
        assertEquals(0, replies().get(0).getStatus());
    }

    @Test
    public void anUpgradeWhoseChannelSwitchGoesUnansweredReportsItsFailure() {
        connect();
        speaker.setAnswering(false);
        BaseError[] error = new BaseError[1];
        // With the Speaker silent, this command with a 2000 ms timeout must end in onErrCode with
        // sub-code 16385 within 20 s.
        manager.sendCommandAsync(new CommandWithResponse<>(227, "enterUpdateMode"), 2000, new CommandCallback() {
            @Override
            public void onCommandResponse(CommandBase command) {
            }

            @Override
            public void onErrCode(BaseError e) {
                error[0] = e;
            }
        });
        assertTrue(Host.runUntil(() -> error[0] != null, 20000));
        assertEquals(16385, error[0].getSubCode());
    }

    /** the app's replies to the speaker's own commands */
    private List<BasePacket> replies() {
        // The list is rebuilt from the Speaker's full packet log on every call, so each poll sees
        // replies as they arrive.
        return speaker.getPackets().stream().filter(p -> p.getType() == 0).collect(Collectors.toList());
    }

    @Test
    public void unansweredCommandTimesOutAfterTheRetries() {
        connect();
        // No answers come back, so the command must end with status 3, and the Speaker must have
        // seen the frame 8 times in all.
        speaker.setAnswering(false);
        client.sendCustomCmd(new byte[]{0x00, 0x01, 0x05}, replyCallback);
        assertTrue(Host.runUntil(() -> reply[0] != null, 40000));
        assertEquals(3, reply[0].getStatus());
        assertEquals(8, speaker.getCustomFrames().size());
    }

    @Test
    public void afterConnectTheOnlineCardIsKnown() {
        connect();
        // The card list fills in after the connect, so the test polls before reading entry 0. Its
        // index and handle must match the Speaker's constants.
        assertTrue(Host.runUntil(() -> FileBrowseManager.getInstance().getOnlineDev().size() == 1, 5000));
        SDCardBean card = FileBrowseManager.getInstance().getOnlineDev().get(0);
        assertEquals(Speaker.CARD_INDEX, card.getIndex());
        assertEquals(Speaker.CARD_HANDLE, card.getDevHandler());
    }

    @Test
    public void playFilePlaysItOnTheSpeakerAndItsNameComesBack() {
        connect();
        assertTrue(Host.runUntil(() -> FileBrowseManager.getInstance().getOnlineDev().size() == 1, 5000));
        // playFile is given device index, cluster, name and the file flag for track 4. Success
        // means its name comes back through onMusicNameChange and the Speaker's current track is
        // that entry.
        Speaker.Entry track = speaker.getTracks().get(4);
        FileStruct file = new FileStruct();
        file.setDevIndex(Speaker.CARD_INDEX);
        file.setCluster(track.cluster);
        file.setName(track.name);
        file.setFile(true);
        FileBrowseManager.getInstance().playFile(file, FileBrowseManager.getInstance().getOnlineDev().get(0));
        assertTrue(Host.runUntil(() -> names.contains(track.name), 5000));
        assertEquals(track, speaker.getTrack());
    }

    /** as SubtitlesFragment.readLrc asks, and where RemoteControlFragment.isHasLrc looks */
    private FileStruct lyricsOf(Speaker.Entry track) {
        // The name is the track name's bytes in the platform default charset, written as a hex
        // string. Cluster and device index are set, but the file flag is not.
        byte[] name = track.name.getBytes(Charset.defaultCharset());
        FileStruct file = new FileStruct();
        file.setName(CHexConverUtil.byte2HexStr(name, name.length));
        file.setCluster(track.cluster);
        file.setDevIndex(Speaker.CARD_INDEX);
        return file;
    }

    @Test
    public void lyricReadEndsInAUtf8LrcFileInTheLyricCache() throws Exception {
        connect();
        assertTrue(Host.runUntil(() -> FileBrowseManager.getInstance().getOnlineDev().size() == 1, 5000));
        Speaker.Entry track = speaker.getTracks().get(4);
        FileStruct file = lyricsOf(track);
        FileBrowseManager.getInstance().startLrcRead(file);
        assertTrue(Host.runUntil(() -> lrc[0] != null, 5000));
        // The expected file is <cacheDir>/<packageName>/lrcCache/<hex name>. A failure string in
        // lrc[0] would fail the path equality.
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(),
                RuntimeEnvironment.getApplication().getPackageName() + File.separator + "lrcCache");
        assertEquals(new File(cache, file.getName()).getAbsolutePath(), lrc[0]);
        // The cached bytes, decoded as UTF-8, must equal the track's lyrics exactly.
        assertEquals(track.lyrics, new String(Files.readAllBytes(new File(lrc[0]).toPath()), StandardCharsets.UTF_8));
        LrcView view = new LrcView(RuntimeEnvironment.getApplication());
        view.loadLrc(new File(lrc[0]), "utf-8");
        // LrcView keeps its parsed lines in the private field mLines, read here by reflection.
        // There must be one line per newline-separated lyric line.
        List<?> lines = ReflectionHelpers.getField(view, "mLines");
        assertEquals(track.lyrics.split("\n").length, lines.size());
    }

    @Test
    public void cardRemovalAbortsARunningRead() {
        connect();
        assertTrue(Host.runUntil(() -> FileBrowseManager.getInstance().getOnlineDev().size() == 1, 5000));
        // The Speaker stops answering so that the lyric read is still running when the card goes
        // offline. The observer must then get ERROR_DEVICE_OFFLINE, and the online list must
        // empty.
        speaker.setAnswering(false);
        FileBrowseManager.getInstance().startLrcRead(lyricsOf(speaker.getTracks().get(2)));
        speaker.setCardOnline(false);
        assertTrue(Host.runUntil(() -> lrc[0] != null, 5000));
        assertEquals("failed " + FileBrowseManager.ERROR_DEVICE_OFFLINE, lrc[0]);
        assertTrue(FileBrowseManager.getInstance().getOnlineDev().isEmpty());
    }

    @Test
    public void wrongAuthAnswerFailsTheConnection() {
        // With the Speaker's link key replaced, authentication must fail. The connect ends in
        // status 2 and no link.
        speaker.setLinkKey(new byte[16]);
        client.connectToDevice(speaker.getDevice());
        assertTrue(Host.runUntil(() -> statuses.contains(2), 10000));
        assertFalse(client.isConnected());
    }

    @Test
    public void callPhoneRequestMakesTheSpeakerDial() {
        connect();
        client.callPhoneRequest("10086");
        assertTrue(Host.runUntil(() -> "10086".equals(speaker.getDialed()), 5000));
    }

    @Test
    public void theConnectedSpeakerIsInTheHistoryAndRemovingItDropsUnpairsAndForgetsIt() {
        // Bonding the classic device first lets the removal also unbond it. onSuccess and onError
        // share one slot, so an error would fail the cast below.
        speaker.getEdrDevice().createBond();
        connect();
        assertEquals(Speaker.ADDRESS, manager.getHistoryBluetoothDeviceList().get(0).getAddress());
        Object[] result = new Object[1];
        manager.removeHistoryDevice(manager.getHistoryBluetoothDeviceList().get(0), new IActionCallback<HistoryBluetoothDevice>() {
            @Override
            public void onSuccess(HistoryBluetoothDevice device) {
                result[0] = device;
            }

            @Override
            public void onError(BaseError error) {
                result[0] = error;
            }
        });
        assertTrue(Host.runUntil(() -> result[0] != null, 5000));
        assertEquals(Speaker.ADDRESS, ((HistoryBluetoothDevice) result[0]).getAddress());
        assertTrue(manager.getHistoryBluetoothDeviceList().isEmpty());
        assertEquals(BluetoothDevice.BOND_NONE, speaker.getEdrDevice().getBondState());
        assertFalse(client.isConnected());
    }

    @Test
    public void unPairRemovesTheBondAndFailsOnAnUnpairedDevice() {
        BluetoothDevice edr = speaker.getEdrDevice();
        edr.createBond();
        // unPair returns 0 for a bonded device and 4102 when called again on the same, now
        // unbonded device.
        assertEquals(0, manager.unPair(edr));
        assertEquals(BluetoothDevice.BOND_NONE, edr.getBondState());
        assertEquals(4102, manager.unPair(edr));
    }

    @Test
    public void withClassicPriorityTheLinkMovesToSppAndCommandsGoOverIt() {
        // With priority 1, the wait checks both the link and that the manager now holds the
        // Speaker's classic device, which must end up bonded.
        manager.getBluetoothOption().setPriority(1);
        client.connectToDevice(speaker.getDevice());
        assertTrue(Host.runUntil(() -> client.isConnected() && speaker.getEdrDevice().equals(manager.getConnectedDevice()), 15000));
        assertEquals(BluetoothDevice.BOND_BONDED, speaker.getEdrDevice().getBondState());
        client.sendCustomCmd(new byte[]{0x00, 0x01, 0x04}, replyCallback);
        assertTrue(Host.runUntil(() -> reply[0] != null, 5000));
        assertEquals(0, reply[0].getStatus());
    }

    @Test
    public void aDualModeSpeakerOnSppIsDisconnected() {
        // The classic device is marked dual-mode before the link moves to it, and disconnectDevice
        // must still take the link down within 5 s.
        shadowOf(speaker.getEdrDevice()).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        manager.getBluetoothOption().setPriority(1);
        client.connectToDevice(speaker.getDevice());
        assertTrue(Host.runUntil(() -> client.isConnected() && speaker.getEdrDevice().equals(manager.getConnectedDevice()), 15000));
        client.disconnectDevice();
        assertTrue(Host.runUntil(() -> !client.isConnected(), 5000));
    }
}
