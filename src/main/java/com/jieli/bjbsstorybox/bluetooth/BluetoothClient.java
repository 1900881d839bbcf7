/*
 * Wraps the Bluetooth manager in a lazily created singleton. It sets up the link, mirrors device
 * events into a cached DeviceInfo, and builds and sends commands to the connected box. The first
 * getInstance call configures the manager, opens Bluetooth, starts a fast connect and registers
 * the inner event callback with callbackManager. Device state enters deviceInfo through
 * setDeviceInfo, and the callback then keeps volume, battery, function and track fields current.
 * Most commands go through sendCommandAsync, which resends on timeout. GetSysCommandCallback hands
 * query replies to the caller and then to callbackManager as attribute changes. isConnected needs
 * both a connected device and deviceInfo; when it is false, the volume helpers act on the phone's
 * music stream instead.
 */
package com.jieli.bjbsstorybox.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import com.jieli.audio.media_player.JL_PlayMode;
import com.jieli.bjbsstorybox.R;
import com.jieli.bjbsstorybox.bluetooth.bean.BatteryInfo;
import com.jieli.bjbsstorybox.bluetooth.bean.MusicNameInfo;
import com.jieli.bjbsstorybox.bluetooth.bean.MusicStatusInfo;
import com.jieli.bjbsstorybox.bluetooth.bean.VolumeInfo;
import com.jieli.bjbsstorybox.playcontroller.PlayControlImpl;
import com.jieli.bjbsstorybox.utils.BJBSLrcDecoder;
import com.jieli.bjbsstorybox.utils.ContextUtil;
import com.jieli.bjbsstorybox.utils.JL_MediaPlayerServiceManager;
import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.command.GetSysInfoCmd;
import com.jieli.bluetooth.bean.response.SysInfoResponse;
import com.jieli.bluetooth.bean.response.TargetInfoResponse;
import com.jieli.bluetooth.impl.JL_BluetoothManager;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.tool.DeviceAddrManager;
import com.jieli.bluetooth.utils.CHexConver;
import com.jieli.bluetooth.utils.CommandBuilder;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.bluetooth.utils.JL_Log;
import com.jieli.component.Logcat;
import com.jieli.component.utils.HandlerManager;
import com.jieli.component.utils.ReflectHelper;
import com.jieli.component.utils.ToastUtil;
import com.jieli.filebrowse.FileBrowseManager;
import com.jieli.filebrowse.bean.PathData;

import java.io.File;
import java.util.List;

public class BluetoothClient {

    /**
     * Volatile so that the double-checked lock in getInstance never hands another thread a
     * reference to a partly constructed client.
     */
    private static volatile BluetoothClient mInstance;

    private String tag = "BluetoothClient";

    /**
     * Null until setDeviceInfo runs. isConnected and the function-mask checks treat null as "not
     * connected", and each setDeviceInfo call replaces the whole object.
     */
    private DeviceInfo deviceInfo;

    /**
     * Passed as the scan length to the manager's scan call in startScan.
     */
    private static final int SCAN_TIME = 20000;

    /**
     * Registered with callbackManager in the constructor. Besides logging, it shows connection
     * toasts and copies music, battery, volume and function updates into deviceInfo.
     */
    private BluetoothEventCallbackImpl mBluetoothEventCallback = new BluetoothEventCallbackImpl() {
        private String tag = "BluetoothEventCallbackImpl";

        @Override
        public void onConnection(BluetoothDevice bluetoothDevice, int status) {
            Logcat.e(tag, "-----------onConnection--------  device=" + bluetoothDevice.getName() + "\t" + "status" + status);

            // Status 0 is handled as a disconnect: the local media player, if one exists, is
            // paused and gives up audio focus before the toast is shown.
            if (JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer() != null && status == 0) {
                JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().pause();
                JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().abandonAudioFocus();
            }

            if (status == 0) {
                ToastUtil.showToastShort(R.string.bt_connect_disconnected);
            } else if (status == 1) {
                ToastUtil.showToastShort(R.string.bt_connect_successed);
                // Time is synced only when the RTC bit (4) is set in the function mask. If
                // deviceInfo has not been filled yet, isRtcEnable returns false and no sync is
                // sent.
                if (BluetoothClient.this.isRtcEnable()) {
                    BluetoothClient.this.syncTime();
                }

            } else if (status == 2) {
                ToastUtil.showToastShort(R.string.bt_connect_failed);
            }
        }

        @Override
        public void onDeviceCommand(BluetoothDevice bluetoothDevice, CommandBase commandBase) {
            Logcat.d(tag, "-----------CommandBase--------  cmd=" + commandBase.toString());

            if (commandBase == null) return;

            // Id 0xFF with type 2 is the app-defined custom command; the received command itself
            // is acknowledged with status 0, so the reply keeps its sequence number.
            if (commandBase.getId() == 0xFF && commandBase.getType() == 2) {//APP自定义
                commandBase.setStatus(0);
                tryToResponse(commandBase);
            }
        }

        @Override
        public void onDeviceData(BluetoothDevice bluetoothDevice, byte[] bytes) {
            Logcat.e(tag, "-----------onDeviceData--------  device=" + bluetoothDevice.getName() + "\t" + "data" + CHexConver.byte2HexStr(bytes, bytes.length));
        }

        @Override
        public void onDeviceVoiceData(BluetoothDevice bluetoothDevice, byte[] bytes) {
        }

        @Override
        public void onBondStatus(BluetoothDevice bluetoothDevice, int status) {
            Logcat.e(tag, "-----------onBondStatus--------  device=" + bluetoothDevice.getName() + "\t" + "status" + status);
        }

        @Override
        public void onMusicNameChange(MusicNameInfo musicNameInfo) {
            super.onMusicNameChange(musicNameInfo);
            JL_Log.i(tag, musicNameInfo.toString());
            // Cluster and name of the playing track go straight into deviceInfo, which must
            // already exist because it is dereferenced without a null check.
            getDeviceInfo().setCluster(musicNameInfo.getCluster());
            getDeviceInfo().setName(musicNameInfo.getName());
        }


        @Override
        public void onMusicStatusChange(MusicStatusInfo musicStatusInfo) {
            super.onMusicStatusChange(musicStatusInfo);
            JL_Log.i(tag, musicStatusInfo.toString());
            // Stores the current device index from the status info. Like the name handler, it
            // needs deviceInfo to be set already.
            getDeviceInfo().setCurrentDevIndex(musicStatusInfo.getCurrentDev());
        }

        @Override
        public void onDeviceFunChange(byte function) {
            super.onDeviceFunChange(function);

            // The null check lets a function change that arrives while deviceInfo is still null be
            // dropped instead of dereferenced.
            if (getDeviceInfo() != null)
                getDeviceInfo().setDeviceFun(function);
        }

        @Override
        public void onAuxStatusChange(boolean state) {
            super.onAuxStatusChange(state);
        }

        @Override
        public void onBatteryChange(BatteryInfo batteryInfo) {
            super.onBatteryChange(batteryInfo);
            // Battery level is copied unguarded, so deviceInfo must already be set.
            getDeviceInfo().setBattery(batteryInfo.getBattery());
        }

        @Override
        public void onVolumeChange(VolumeInfo volumeInfo) {
            super.onVolumeChange(volumeInfo);

            // Only the volume level is stored here; the maximum stays as setDeviceInfo set it.
            if (getDeviceInfo() != null)
                getDeviceInfo().setVolume(volumeInfo.getVolume());
        }

        @Override
        public void onAdapterStatus(boolean bEnabled, boolean bHasBle) {
            Logcat.e(tag, "-----------onAdapterStatus--------  bEnabled=" + bEnabled + "\t" + "bHasBle=" + bHasBle);
        }

        @Override
        public void onDiscoveryStatus(boolean bBle, boolean bStart) {
            Logcat.e(tag, "-----------onDiscoveryStatus--------  bBle=" + bBle + "\t" + "bStart=" + bStart);
        }

        @Override
        public void onDiscovery(BluetoothDevice bluetoothDevice) {
            Logcat.e(tag, "-----------BluetoothDevice--------  device=" + bluetoothDevice.getName());
        }


        @Override
        public void onA2dpStatus(BluetoothDevice bluetoothDevice, int status) {
            Logcat.e(tag, "-----------onA2dpStatus--------  device=" + bluetoothDevice.getName() + "\t" + "status" + status);
        }

        @Override
        public void onHfpStatus(BluetoothDevice bluetoothDevice, int status) {
            Logcat.e(tag, "-----------onHfpStatus--------  device=" + bluetoothDevice.getName() + "\t" + "status" + status);
        }

        @Override
        public void onSppStatus(BluetoothDevice bluetoothDevice, int status) {
            Logcat.e(tag, "-----------onSppStatus--------  device=" + bluetoothDevice.getName() + "\t" + "status" + status);
        }

        @Override
        public void onDeviceVadEnd(BluetoothDevice bluetoothDevice) {
            Logcat.e(tag, "-----------onDeviceVadEnd--------  device=" + bluetoothDevice.getName());
        }

        @Override
        public void onError(BaseError baseError) {
            Logcat.e(tag, "-----------onError--------  error=" + baseError);
        }

        @Override
        public void onShowDialog(BluetoothDevice device, BleScanMessage bleScanMessage) {

        }
    };

    /**
     * Returns null until a target info reply has been passed to setDeviceInfo.
     */
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Builds a fresh DeviceInfo from the target info reply. Any values written earlier by event
     * callbacks are replaced rather than merged.
     */
    public void setDeviceInfo(TargetInfoResponse targetInfoResponse) {
        Logcat.e("sen", "---------------setTargetInfoResponse" + targetInfoResponse.toString());
        deviceInfo = new DeviceInfo();
        deviceInfo.setVolume(targetInfoResponse.getVolume());
        deviceInfo.setMaxVolume(targetInfoResponse.getMaxVol());
        deviceInfo.setBattery(targetInfoResponse.getQuantity());
        deviceInfo.setVersion(targetInfoResponse.getVersionName());
        deviceInfo.setProtocolVersion(targetInfoResponse.getProtocolVersion());
        deviceInfo.setType(targetInfoResponse.getPlatform());
        deviceInfo.setLicense(targetInfoResponse.getLicense());
        deviceInfo.setFuctionMask(targetInfoResponse.getFunctionMask());
        deviceInfo.setStSdk(targetInfoResponse.isStSdk());

        getDeviceInfo().setDeviceFun(targetInfoResponse.getCurFunction());

        // The play mode is touched only when the mandatory-upgrade flag is not 1. Function 0x01
        // selects mode 1 and 0x03 selects mode 3. Any other function, for example 0x02, leaves the
        // mode unchanged, but refresh still runs.
        if (targetInfoResponse.getMandatoryUpgradeFlag() != 1) {
            if (targetInfoResponse.getCurFunction() == 0x01) /*音乐模式*/ {
                PlayControlImpl.getInstance().updateMode((byte) 1);
            } else if (targetInfoResponse.getCurFunction() == 0x03) /*AUX 模式*/ {
                PlayControlImpl.getInstance().updateMode((byte) 3);
            }
            Logcat.e("sen", "current--->" + PlayControlImpl.getInstance().getMode());
            PlayControlImpl.getInstance().refresh();
        }
    }


    /**
     * Runs only once, through getInstance. Field initializers run before this body, including
     * callbackManager declared further down, so registerEventListener finds it ready.
     */
    private BluetoothClient() {
        configureBluetoothManager();
        registerEventListener(mBluetoothEventCallback);
    }

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two racing threads from both constructing.
     */
    public static BluetoothClient getInstance() {
        if (mInstance == null) {
            synchronized (BluetoothClient.class) {
                if (mInstance == null) {
                    mInstance = new BluetoothClient();
                }
            }
        }
        return mInstance;
    }

    /**
     * Wraps raw bytes in a custom command, which is then sent with the 2000 ms default timeout and
     * timeout resends.
     */
    public void sendCustomCmd(byte[] data, CommandCallback commandCallback) {
        sendCommandAsync(CommandBuilder.buildCustomCmd(data), commandCallback);
    }

    /*当前连接的设备*/
    public BluetoothDevice getConnectedDevice() {
        // isConnected compares this against null, so a null result is read as "no link".
        return JL_BluetoothManager.getInstance(ContextUtil.getContext()).getConnectedDevice();
    }

    /**
     * Holds the registered event listeners. Volume and attribute replies are pushed through it as
     * well.
     */
    private CallbackManager callbackManager = new CallbackManager();

    /*配置设备连接信息*/
    private void configureBluetoothManager() {
        // Link options: reconnect on, BLE interval 500 ms, timeout 3000 ms, low-power mode on, MTU
        // 512, and scans filtered by the given string.
        BluetoothOption bluetoothOption = new BluetoothOption();
        bluetoothOption.setPriority(0);
        bluetoothOption.setReconnect(true);
        bluetoothOption.setBleIntervalMs(500);
        bluetoothOption.setTimeoutMs(3000);
        bluetoothOption.setEnterLowPowerMode(true);
        bluetoothOption.setMtu(512);
        // Turns on manager logging and saving of log files before the manager is configured.
        JL_Log.setLog(true);
        JL_Log.setIsSaveLogFile(true);
        bluetoothOption.setScanFilterData("JLAISDK");
        JL_BluetoothManager.getInstance(ContextUtil.getContext()).configure(bluetoothOption);
        // Bluetooth is switched on before fastConnect, which is called from this same method.
        JL_BluetoothManager.getInstance(ContextUtil.getContext()).openOrCloseBluetooth(true);
        fastConnect();
        // Lyrics are read through BJBSLrcDecoder, with the browse manager's own lyric cache turned
        // off.
        FileBrowseManager.getInstance().setOpenLrcCache(false);
        FileBrowseManager.getInstance().setLrcDecoder(new BJBSLrcDecoder());

        // Builds the path cacheDir/packageName/lrcCache from the main context. For example, cache
        // dir /x and package p give /x/p/lrcCache.
        String sd = CommonUtil.getMainContext().getCacheDir() + File.separator + CommonUtil.getMainContext().getPackageName() + File.separator + "lrcCache";
        // Writes that path into the FileBrowseManager field named s by reflection. The field name
        // has to match the library's field for this to take effect.
        ReflectHelper.setFieldValueByName(FileBrowseManager.getInstance(), "s", sd);
    }

    public void clearHistoryDeviceRecord() {
        JL_BluetoothManager.getInstance(ContextUtil.getContext()).clearHistoryDeviceRecord();
    }

    public void fastConnect() {
        JL_BluetoothManager.getInstance(ContextUtil.getContext()).fastConnect();
    }

    public void startScan() {
        JL_BluetoothManager.getInstance(ContextUtil.getContext()).scan(SCAN_TIME);
    }

    public void stopScan() {
        JL_BluetoothManager.getInstance(ContextUtil.getContext()).stopScan();
    }

    public void connectToDevice(BluetoothDevice btDevice) {
        JL_BluetoothManager.getInstance(ContextUtil.getContext()).connect(btDevice);
    }

    /**
     * Does nothing when isConnected is false, which includes the case where a device is linked but
     * deviceInfo was never set. Otherwise it disconnects and also clears the cached device address
     * and the history record.
     */
    public void disconnectDevice() {

        if (isConnected()) {
            JL_BluetoothManager.getInstance(ContextUtil.getContext()).disconnect();

            DeviceAddrManager.getInstance().removeCacheBluetoothDeviceAddr();
            JL_BluetoothManager.getInstance(ContextUtil.getContext()).clearHistoryDeviceRecord();
        }
    }

    public void registerEventListener(BluetoothEventCallbackImpl event) {
        callbackManager.registerEventListener(event);
    }

    public void unregisterEventListener(BluetoothEventCallbackImpl event) {
        callbackManager.unregisterEventListener(event);
    }

    /*发送响应数据*/
    public void tryToResponse(CommandBase command) {
        // A reply is sent only when a device is linked. Unlike isConnected, deviceInfo is not
        // required here.
        BluetoothDevice target = getConnectedDevice();
        if (target != null) {
            JL_BluetoothManager.getInstance(ContextUtil.getContext()).sendCommandResponse(command);
        }
    }

    /**
     * 发送命令数据并且设置超时时间; 响应状态为超时时, 延迟重发, 最多 7 次
     */
    public void sendCommandAsync(CommandBase command, final int timeout, final CommandCallback callback) {

        // The wrapper treats status 3 as a timeout and resends the same command with this same
        // wrapper after (times + 1) * 200 ms. times goes up only when the delayed resend runs.
        // That gives seven resends, waiting 200, 400, up to 1400 ms. The eighth timeout, or any
        // other status, goes to the caller.
        JL_BluetoothManager.getInstance(ContextUtil.getContext()).sendCommandAsync(command, timeout, new CommandCallback() {
            // One counter per call of this method, shared by every resend of that command.
            private int times = 0;

            @Override
            public void onCommandResponse(CommandBase response) {
                if (response.getStatus() == 3 && times < 7) {
                    Logcat.e("sen", "\u8d85\u65f6\u91cd\u53d1--\u300b" + (times + 1));
                    CommandCallback callback1 = this;
                    HandlerManager.getInstance().getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            times++;
                            Logcat.e("sen", "\u8d85\u65f6\u91cd\u53d1  --\u6267\u884c--\u300b" + (times + 1));
                            JL_BluetoothManager.getInstance(ContextUtil.getContext()).sendCommandAsync(command, timeout, callback1);
                        }
                    }, (times + 1) * 200);
                } else {

                    if (callback != null) callback.onCommandResponse(response);
                }

            }

            @Override
            public void onErrCode(BaseError error) {
                // Errors are passed on at once; only status-3 responses are retried.
                if (callback != null) callback.onErrCode(error);
            }
        });
    }

    /**
     * 发送命令数据, 超时时间为 2000 毫秒
     */
    public void sendCommandAsync(CommandBase command, final CommandCallback callback) {
        // Uses the 2000 ms default timeout, so it gets the same timeout resends as the overload
        // above.
        sendCommandAsync(command, 2000, callback);
    }

    /*调整音量*/
    public void adjustVolmeByPer(int per) {

        // per is a percentage and is not clamped. With no connection it scales the phone's music
        // stream maximum, so per 50 with max 15 gives (int)(15 * 0.5) = 7.
        if (!isConnected()) {
            AudioManager audioManager = (AudioManager) ContextUtil.getContext().getApplicationContext().
                    getSystemService(Context.AUDIO_SERVICE);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC, (int) (max * (per / 100f)), AudioManager.FLAG_SHOW_UI);
            return;
        }

        // With a connection it scales the device maximum, so per 50 with max 30 sends volume 15.
        adjustVolme((int) (getDeviceInfo().getMaxVolume() * (per / 100f)));
    }

    public void adjustVolme(int value) {

        // value is an absolute level. Without a connection it is set directly on the phone's music
        // stream.
        if (!isConnected()) {
            AudioManager audioManager = (AudioManager) ContextUtil.getContext().getApplicationContext().
                    getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_SHOW_UI);
            return;
        }

        // Listeners hear of the new level only when the device replies with status 0. Error codes
        // are ignored.
        sendCommandAsync(CommandBuilder.buildSetVolumeCmd(value), new CommandCallback() {
            @Override
            public void onCommandResponse(CommandBase command) {
                if (command.getStatus() == 0)
                    callbackManager.handelVolumeChange(new VolumeInfo(getDeviceInfo().getMaxVolume(), value));
            }

            @Override
            public void onErrCode(BaseError error) {

            }
        });
    }


    public void getFmInfo(CommandCallback commandCallback) {
        // The reply goes through GetSysCommandCallback, so the caller gets it first and then
        // listeners receive the parsed attributes.
        sendCommandAsync(CommandBuilder.buildGetFmSysInfoCmd((byte) 0x3), new GetSysCommandCallback(commandCallback));
    }

    /*调整音量*/
    public void adjustVolmeUp() {

        if (!isConnected()) {
            AudioManager audioManager = (AudioManager) ContextUtil.getContext().getApplicationContext().
                    getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            return;
        }

        // Adds one to the cached device volume and caps it at the maximum. For example, 30 of max
        // 30 sends 30 again, while 12 sends 13.
        int volume = getDeviceInfo().getVolume();
        int maxVolume = getDeviceInfo().getMaxVolume();

        volume = volume + 1;
        adjustVolme((volume > maxVolume) ? maxVolume : volume);
    }

    public void adjustVolmeDown() {

        if (!isConnected()) {
            AudioManager audioManager = (AudioManager) ContextUtil.getContext().getApplicationContext().
                    getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            return;
        }
        // Subtracts one from the cached volume with a floor of 0, so 0 sends 0 and 5 sends 4.
        int volume = getDeviceInfo().getVolume();

        volume = volume - 1;
        adjustVolme((volume < 0) ? 0 : volume);
    }


    public void getSysInfoCmd() {
        if (isConnected()) {
            // No caller callback is passed, so the reply only reaches listeners as attribute
            // changes.
            getInstance().sendCommandAsync(CommandBuilder.buildGetPublicSysInfoCmd(), new GetSysCommandCallback(null));
        }
    }

    public void getFileFormat(CommandCallback commandCallback) {
        if (isConnected()) {
            // Sent only while connected; when not connected the callback is never called.
            sendCommandAsync(CommandBuilder.buildGetBrowseFileTypeCmd(), new GetSysCommandCallback(commandCallback));
        }
    }

    public void getDeviceMucicInfo(CommandCallback commandCallback) {
        if (isConnected()) {
            sendCommandAsync(CommandBuilder.buildGetMusicSysInfoCmd(7), new GetSysCommandCallback(commandCallback));
        }
    }

    public void getDeviceMucicStatusInfo(CommandCallback commandCallback) {
        if (isConnected()) {
            sendCommandAsync(CommandBuilder.buildGetMusicStatusInfoCmd(), new GetSysCommandCallback(commandCallback));
        }
    }

    public void getAuxStatusInfo(CommandCallback commandCallback) {
        if (isConnected()) {
            sendCommandAsync(CommandBuilder.buildGetAuxPlayStatueCmd(), new GetSysCommandCallback(commandCallback));
        }
    }

    public void getEqInfo(CommandCallback commandCallback) {
        if (isConnected()) {
            sendCommandAsync(CommandBuilder.buildGetEqValueCmd(), new GetSysCommandCallback(commandCallback));
        }
    }

    public void deviceMusicPlayNext(CommandCallback commandCallback) {
        if (isConnected())
            sendCommandAsync(CommandBuilder.buildPlayNextCmd(), commandCallback);
    }

    public void deviceMusicPlayPrev(CommandCallback commandCallback) {
        if (isConnected())
            sendCommandAsync(CommandBuilder.buildPlayPrevCmd(), commandCallback);
    }

    /**
     * Play and pause both send the same toggle command, so each one flips the device's current
     * state rather than setting it.
     */
    public void deviceMusicPlay(CommandCallback commandCallback) {
        if (isConnected())
            sendCommandAsync(CommandBuilder.buildPlayOrPauseCmd(), commandCallback);
    }

    public void deviceMusicPause(CommandCallback commandCallback) {
        if (isConnected())
            sendCommandAsync(CommandBuilder.buildPlayOrPauseCmd(), commandCallback);
    }

    public void deviceMusicNextPlaymode(CommandCallback commandCallback) {
        if (isConnected())
            sendCommandAsync(CommandBuilder.buildNextPlaymodeCmd(), commandCallback);
    }

    public void deviceMusicSetPlaymode(JL_PlayMode devicePlayMode, CommandCallback commandCallback) {


    }

    public void callPhoneRequest(String phoneNum) {
        // The outcome of the call request is discarded; only the retry wrapper acts on timeouts.
        getInstance().sendCommandAsync(CommandBuilder.buildPhoneCallCmd(phoneNum), new CommandCallback() {
            @Override
            public void onCommandResponse(CommandBase command) {

            }

            @Override
            public void onErrCode(BaseError error) {

            }
        });
    }


    /**
     * Unlike the deviceMusic methods, the restore and AUX commands below do not check isConnected
     * before calling sendCommandAsync.
     */
    public void restore(CommandCallback commandCallback) {
        sendCommandAsync(CommandBuilder.buildRestoreCmd(), commandCallback);
    }


    public void restorMode(CommandCallback commandCallback) {
        sendCommandAsync(CommandBuilder.buildRestoreModeCmd(), commandCallback);
    }

    public void restorePlayPrev(CommandCallback commandCallback) {
        sendCommandAsync(CommandBuilder.buildRestorePlayPrevCmd(), commandCallback);
    }

    public void restorePlayNext(CommandCallback commandCallback) {
        sendCommandAsync(CommandBuilder.buildRestorePlayNextCmd(), commandCallback);
    }

    public void restorePlay(CommandCallback commandCallback) {
        sendCommandAsync(CommandBuilder.buildRestorePlayCmd(), commandCallback);
    }

    public void restorPause(CommandCallback commandCallback) {
        sendCommandAsync(CommandBuilder.buildRestorePauseCmd(), commandCallback);
    }

    public void auxPlayOrPause(CommandCallback commandCallback) {
        sendCommandAsync(CommandBuilder.buildAuxPlayOrPauseCmd(), commandCallback);
    }

    public void startFileBrowse() {

        // Asks for 10 entries starting at index 1 on the first online device. getOnlineDev must
        // not be empty, or get(0) throws.
        PathData pathData = new PathData();
        pathData.setReadNum((byte) 10);
        pathData.setDevHandler(FileBrowseManager.getInstance().getOnlineDev().get(0).getDevHandler());
        pathData.setStartIndex((short) 1);
        getInstance().sendCommandAsync(CommandBuilder.buildSendPathDataCmd(pathData), new CommandCallback() {
            @Override
            public void onCommandResponse(CommandBase command) {

            }

            @Override
            public void onErrCode(BaseError error) {

            }
        });
    }

    @SuppressLint("WrongConstant")
    public void syncTime() {
        // Passes the same 2000 ms timeout as the default overload, and the response is discarded.
        getInstance().sendCommandAsync(CommandBuilder.buildSyncTimeCmd(), 2000, new CommandCallback() {
            @Override
            public void onCommandResponse(CommandBase command) {

            }

            @Override
            public void onErrCode(BaseError error) {

            }
        });
    }

    /**
     * Gives the caller the raw response first, then parses successful replies and hands them to
     * callbackManager.
     */
    private class GetSysCommandCallback implements CommandCallback {

        private CommandCallback commandCallback;

        public GetSysCommandCallback(CommandCallback commandCallback) {
            this.commandCallback = commandCallback;
        }

        @Override
        public void onCommandResponse(CommandBase command) {
            if (commandCallback != null) commandCallback.onCommandResponse(command);

            // A non-zero status stops here, after the caller has already seen it. The cast below
            // assumes every command sent with this wrapper is a GetSysInfoCmd.
            if (command.getStatus() != 0) return;
            GetSysInfoCmd sysInfoCmd = ((GetSysInfoCmd) command);

            if (sysInfoCmd.getStatus() == 0) {
                SysInfoResponse response = sysInfoCmd.getResponse();
                List<AttrBean> bs = response.getAttrs();
                // The reply's function value and its attribute list are passed to listeners
                // together.
                callbackManager.handlerAttrChange(response.getFunction(), bs);

            } else {
                Logcat.e("sen", command.toString());
            }
        }

        @Override
        public void onErrCode(BaseError error) {
            if (commandCallback != null) commandCallback.onErrCode(error);
        }
    }


    /**
     * Both parts are needed: a linked device whose target info has not reached setDeviceInfo still
     * counts as not connected.
     */
    public boolean isConnected() {
        return getConnectedDevice() != null && getDeviceInfo() != null;
    }

    /**
     * Function mask bits are 1 BT, 2 music, 4 RTC, 8 AUX and 0x10 FM. For example, mask 0x0B = 1 +
     * 2 + 8 makes the BT, music and AUX checks true and the RTC and FM checks false. Each check
     * returns false when not connected.
     */
    public boolean isMusicEnable() {
        if (!isConnected())
            return false;
        return (BluetoothClient.getInstance().getDeviceInfo().getFuctionMask() & 2) == 2;
    }

    public boolean isAuxEnable() {

        if (!isConnected())
            return false;
        return (BluetoothClient.getInstance().getDeviceInfo().getFuctionMask() & 8) == 8;
    }

    public boolean isBtEnable() {
        if (!isConnected())
            return false;
        return (BluetoothClient.getInstance().getDeviceInfo().getFuctionMask() & 1) == 1;
    }

    public boolean isRtcEnable() {
        if (!isConnected())
            return false;
        return (BluetoothClient.getInstance().getDeviceInfo().getFuctionMask() & 4) == 4;
    }

    public boolean isFmEnable() {
        if (!isConnected())
            return false;
        return (BluetoothClient.getInstance().getDeviceInfo().getFuctionMask() & 0x10) == 16;
    }

    /**
     * check.connected runs only when connected. Otherwise a toast is shown and the callback is
     * never called.
     */
    public void checkConnected(ConnectedCheck check) {
        if (isConnected())
            check.connected();
        else {
            ToastUtil.showToastShort(ContextUtil.getContext().getString(R.string.device_no_connected));
        }
    }
}
