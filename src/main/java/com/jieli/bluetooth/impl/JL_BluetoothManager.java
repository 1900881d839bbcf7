/*
 * Acts as one process-wide hub between an app and a Bluetooth transport. Transport events arrive
 * through bluetoothCallback, are filtered by scan type, upgrade flags and low-power state, and are
 * reposted on the main handler to every registered listener. Outgoing commands are numbered,
 * cached in CommandHelper, wrapped as packets and queued in DataHandler. Incoming bytes are split
 * into packets by receiveDataFromDevice and routed to voice, file-browse, lyric, custom-command or
 * listener paths. Command 227, when not double-backup and not mandatory, parks in a waiter thread
 * under a 30-second timeout while the link switches and reconnects, then is replayed. configure
 * supplies the option object these paths read.
 */
package com.jieli.bluetooth.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.DataInfo;
import com.jieli.bluetooth.bean.DeviceStatus;
import com.jieli.bluetooth.bean.HistoryBluetoothDevice;
import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.BasePacket;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.command.CustomCmdBase;
import com.jieli.bluetooth.bean.command.CustomDataCmd;
import com.jieli.bluetooth.bean.command.DataCmd;
import com.jieli.bluetooth.bean.command.DeviceBluetoothNotifyCmd;
import com.jieli.bluetooth.bean.command.DevicePrivateDataCmd;
import com.jieli.bluetooth.bean.command.GetSysInfoCmd;
import com.jieli.bluetooth.bean.command.GetTargetInfoCmd;
import com.jieli.bluetooth.bean.command.InquireUpdateCmd;
import com.jieli.bluetooth.bean.command.NotifyCancelPairCmd;
import com.jieli.bluetooth.bean.command.NotifyCommunicationWayCmd;
import com.jieli.bluetooth.bean.command.NotifySppStatusCmd;
import com.jieli.bluetooth.bean.command.SettingsMtuCmd;
import com.jieli.bluetooth.bean.command.StopFileBrowseCmd;
import com.jieli.bluetooth.bean.command.StopLrcGetCmd;
import com.jieli.bluetooth.bean.command.UpdateSysInfoCmd;
import com.jieli.bluetooth.bean.parameter.CustomCommonParam;
import com.jieli.bluetooth.bean.parameter.CustomDataParam;
import com.jieli.bluetooth.bean.parameter.DevicePrivateDataParam;
import com.jieli.bluetooth.bean.parameter.GetTargetInfoParam;
import com.jieli.bluetooth.bean.parameter.NotifyCommunicationWayParam;
import com.jieli.bluetooth.bean.parameter.UpdateSysInfoParam;
import com.jieli.bluetooth.bean.response.InquireUpdateResponse;
import com.jieli.bluetooth.bean.response.SettingsMtuResponse;
import com.jieli.bluetooth.bean.response.SysInfoResponse;
import com.jieli.bluetooth.bean.response.TargetInfoResponse;
import com.jieli.bluetooth.constant.BluetoothConstant;
import com.jieli.bluetooth.constant.Command;
import com.jieli.bluetooth.constant.PrivateCommand;
import com.jieli.bluetooth.interfaces.IActionCallback;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothManager;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothOperation;
import com.jieli.bluetooth.tool.CommandHelper;
import com.jieli.bluetooth.tool.DataHandler;
import com.jieli.bluetooth.tool.DeviceAddrManager;
import com.jieli.bluetooth.tool.DeviceReConnectManager;
import com.jieli.bluetooth.tool.DeviceStatusManager;
import com.jieli.bluetooth.tool.FileBrowseOperatorImpl;
import com.jieli.bluetooth.tool.LrcReadOperatorImpl;
import com.jieli.bluetooth.tool.ParseHelper;
import com.jieli.bluetooth.tool.VoiceManager;
import com.jieli.bluetooth.utils.BluetoothUtil;
import com.jieli.bluetooth.utils.CHexConver;
import com.jieli.bluetooth.utils.CommandBuilder;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.bluetooth.utils.JL_Log;
import com.jieli.bluetooth.utils.ParseDataUtil;
import com.jieli.filebrowse.FileBrowseManager;
import com.jieli.filebrowse.bean.SDCardBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * 文件描述: 蓝牙管理类
 */
public class JL_BluetoothManager implements IBluetoothManager {
    private static String logTag = "JL_BluetoothManager";
    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance from any
     * thread; it is set once and never cleared here.
     */
    private static volatile JL_BluetoothManager instance = null;

    /**
     * Lets init run its setup only once per object; finalize sets it back to false.
     */
    private volatile boolean initialized = false;
    private IBluetoothOperation bluetoothOperation;
    /**
     * Created lazily by the first addEventListener call, so every dispatch method must check it
     * for null. Dispatch iterates a copy, so a listener may add or remove listeners from inside
     * its own callback without disturbing the running loop.
     */
    private HashSet<IBluetoothEventListener> eventListeners;
    /**
     * Set by scan: 0 for a BLE scan and 1 for a classic device scan. onDiscovery uses it to
     * forward only matching device kinds, and stopScan uses it to choose which scan to stop.
     */
    private int scanType = 0;
    private BluetoothOption bluetoothOption;
    private DeviceReConnectManager reConnectManager;
    /**
     * retryCount counts runs of reconnectTask while the first reconnect is active; it is reset to
     * 0 on a successful upgrade reconnect, on reaching 4, and when command 227 parks.
     * retryConnectEdrCount counts classic-profile reconnect attempts in checkNeedResponse and is
     * reset at 3, on connect, and in checkBreProfilesStatus.
     */
    private int retryCount, retryConnectEdrCount;
    //用于等待设备重连
    private Object waitLock = new Object();
    /**
     * At most one waiter exists at a time: sendCommandAsync creates it only while this is null,
     * both under waitLock, and the waiter sets it back to null under the same lock when its run
     * ends.
     */
    private WaitDeviceReConnect waitDeviceReConnect;
    /**
     * Non-null only while an upgrade wait is pending. The waiter replays its parked command only
     * if this is still set, so clearing it (by firing, or through cancelOtaTimeout) decides
     * whether the replay happens.
     */
    private OTAReConnectTimeout otaReConnectTimeout;
    private DeviceAddrManager deviceAddrManager;
    private DeviceStatusManager deviceStatusManager;
    //临时保存数据
    private BluetoothDevice pendingDevice;

    /**
     * Receives every transport event from bluetoothOperation. Most events are only reposted to
     * listeners; connection and profile events also drive the upgrade-reconnect state. The
     * overrides with empty bodies drop those events.
     */
    private IBluetoothCallback bluetoothCallback = new IBluetoothCallback() {
        // Listeners are told first; then, if the adapter is now off and a scan is running,
        // stopScan ends whichever scan type was started last.
        @Override
        public void onAdapterStatus(boolean bEnabled, boolean bHasBle) {
            dispatchAdapterStatus(bEnabled, bHasBle);
            JL_Log.i(logTag, ">>>>onAdapterStatus<<< bEnabled : " + bEnabled + " ,bHasBle : " + bHasBle);
            if (!bEnabled) {
                if (bluetoothOperation.isScanning()) {
                    stopScan();
                }
            }
        }

        @Override
        public void onDiscoveryStatus(boolean bBle, boolean bStart) {
            dispatchDiscoveryStatus(bBle, bStart);
        }

        // Keeps the discovery list consistent with the requested scan: with scanType 0 only BLE
        // devices are forwarded, with scanType 1 only classic ones, so a classic device found
        // during a BLE scan is silently dropped.
        @Override
        public void onDiscovery(BluetoothDevice device) {
            if (null == device) return;
            if (scanType == 0 && BluetoothUtil.isBleDevice(device)) {
                dispatchDiscovery(device);
            } else if (scanType == 1 && !BluetoothUtil.isBleDevice(device)) {
                dispatchDiscovery(device);
            }
        }

        @Override
        public void onShowDialog(BluetoothDevice device, BleScanMessage bleScanMessage) {
            dispatchShowDialog(device, bleScanMessage);
        }

        @Override
        public void onBondStatus(BluetoothDevice bluetoothDevice, int status) {
            dispatchBondStatus(bluetoothDevice, status);
        }

        // The status values follow the transport: 1 is the success path (it triggers the SD-card
        // query), 0 and 2 are handled as drops, and 4 is grouped with 1 for low-power handling.
        @Override
        public void onConnection(BluetoothDevice bleDevice, int status) {
            JL_Log.w(logTag, "xm_bluetoothManager : onConnection >> " + BluetoothUtil.printBtDeviceInfo(bleDevice) + ",status : " + status);
            if (status != 1) {//连接异常
                JL_Log.w(logTag, "isWaitingForUpdate :  " + reConnectManager.isWaitingForUpdate());
                // A drop during an upgrade wait may schedule a reconnect through
                // checkNeedReConnect. If the wait is over but update mode is still set, the
                // upgrade has ended with this disconnect, so update mode is cleared and the cached
                // priority restored.
                if (status == 2 || status == 0) {
                    if (reConnectManager.isWaitingForUpdate()) {
                        checkNeedReConnect(bleDevice, 0);
                    } else if (reConnectManager.isEnterUpdateMode()) {
                        // Must come before recoveryBluetoothPriority, which refuses to restore the
                        // priority while update mode is still set.
                        reConnectManager.setEnterUpdateMode(false);
                        recoveryBluetoothPriority();
                    }
                }
            } else {
                boolean isWaitingForUpdate = reConnectManager.isWaitingForUpdate();
                boolean isReConnectDevice = reConnectManager.checkIsReconnectDevice(bleDevice);
                JL_Log.w(logTag, "-onConnection- ok , isWaitingForUpdate : " + isWaitingForUpdate + " , isReConnectDevice : " + isReConnectDevice);
                // The reconnect target came back during an upgrade wait. The waiting flag is
                // cleared before notifyWaiter because the waiter loops while that flag is true;
                // waking it with the flag still set would put it straight back to sleep.
                if (isWaitingForUpdate && isReConnectDevice) {//等待设备
                    retryCount = 0;
                    JL_Log.e(logTag, "-wait for update- continue...");
                    reConnectManager.setWaitingForUpdate(false);
                    if (waitDeviceReConnect != null) {
                        waitDeviceReConnect.notifyWaiter();
                    }
                } else {
                    // Any other successful connection cancels the pending OTA timeout; with the
                    // timeout gone, a waiter that wakes later does not replay its command.
                    cancelOtaTimeout();
                }
            }

            // In low-power mode the device status cache removes repeated connect callbacks. Trace:
            // status 1 with cache 0 stores 2 and dispatches once; a later 1 or 4 with cache 2
            // returns early. Statuses 0 and 2 fall through and dispatch; any other status returns
            // without dispatch.
            boolean isEnterLowPowerMode = deviceStatusManager.isEnterLowPowerMode(bleDevice);
            JL_Log.i(logTag, "-onConnection- isEnterLowPowerMode : " + isEnterLowPowerMode);
            if (isEnterLowPowerMode) {
                int cacheDeviceStatus = deviceStatusManager.getDeviceConnectStatus(bleDevice);
                JL_Log.i(logTag, "-onConnection- this is low power mode. cacheDeviceStatus : " + cacheDeviceStatus + " , status : " + status);
                switch (status){
                    case 0:
                    case 2:
                        JL_Log.i(logTag, "-onConnection- device in low power mode, device is disconnected.");
                        break;
                    case 1:
                    case 4:
                        if (cacheDeviceStatus == 0) {
                            deviceStatusManager.updateDeviceConnectStatus(bleDevice, 2);
                            JL_Log.i(logTag, "-onConnection- device in low power mode, first callback connected status.");
                        } else if (cacheDeviceStatus == 2) {
                            JL_Log.i(logTag, "-onConnection- device in low power mode, no need repeat callback connected status.");
                            return;
                        }
                        break;
                    default:
                        JL_Log.i(logTag, "-onConnection- device in low power mode, no need repeat callback connecting status.");
                        return;
                }
            }
            // During update mode the reconnect bookkeeping above still runs, but file browsing is
            // not notified, no SD-card query is sent and listeners hear nothing about this
            // connection change.
            if (reConnectManager.isEnterUpdateMode()) return;
            JL_Log.w(logTag, "onDeviceConnection >> status : " + status);
            if (null != bluetoothOption.getFileBrowse()) {
                bluetoothOption.getFileBrowse().onBluetoothConnectionChange(status);
            }
            // Each successful connection asks the device for its SD-card state, which is delivered
            // to the file-browse callback when it arrives.
            if (status == 1) {
                JL_Log.e(logTag, "connection ok ,get DeviceOnllineStatus");
                queryDeviceSysInfo();
            }
            dispatchConnection(bleDevice, status);
        }

        @Override
        public void onA2dpStatus(BluetoothDevice device, int a2dpStatus) {
            // checkNeedResponse runs before the update-mode check, so classic-profile retry counts
            // and low-power state still update during an upgrade even though listeners are not
            // told.
            checkNeedResponse(device, a2dpStatus);
            if (reConnectManager.isEnterUpdateMode()) return;
            dispatchA2dpStatus(device, a2dpStatus);
        }

        @Override
        public void onHfpStatus(BluetoothDevice device, int hfpStatus) {
            checkNeedResponse(device, hfpStatus);
            if (reConnectManager.isEnterUpdateMode()) return;
            dispatchHfpStatus(device, hfpStatus);
        }

        @Override
        public void onSppStatus(BluetoothDevice device, int sppStatus) {
            // Unlike the A2DP and HFP paths, SPP changes trigger no reconnect bookkeeping; they
            // are only forwarded, and only outside update mode.
            if (reConnectManager.isEnterUpdateMode()) return;
            dispatchSppStatus(device, sppStatus);
        }

        @Override
        public void onDeviceCommand(BluetoothDevice device, CommandBase cmd) {
            dispatchDeviceCommand(device, cmd);
        }

        @Override
        public void onDeviceData(BluetoothDevice device, byte[] data) {
            dispatchDeviceData(device, data);
        }

        @Override
        public void onDeviceVoiceData(BluetoothDevice device, byte[] data) {
            dispatchDeviceVoiceData(device, data);
        }

        @Override
        public void onDeviceVadEnd(BluetoothDevice device) {
            dispatchDeviceVadEnd(device);
        }

        @Override
        public void onError(BaseError error) {
            // This exact code and sub-code pair is not reported to listeners; it only ends an
            // upgrade wait through releaseWaitingForUpdateLock. Any other error, and a null error,
            // is dispatched.
            if (null != error && error.getCode() == 0
                    && error.getSubCode() == 255) {
                JL_Log.i(logTag, "-onError- 释放阻塞。。。。。111");
                releaseWaitingForUpdateLock();
                return;
            }
            dispatchError(error);
        }

        @Override
        public void onBleServiceDiscovery(BluetoothDevice gatt, int status, List<BluetoothGattService> gattServices) {

        }

        @Override
        public void onBleDataBlockChanged(BluetoothDevice device, int block, int status) {

        }

        @Override
        public void onSppDataNotification(BluetoothDevice device, byte[] hexValue) {

        }

        @Override
        public void onBleNotificationStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, boolean isEnable) {

        }

        @Override
        public void onBleWriteStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] value, int status) {

        }

        @Override
        public void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] value) {

        }

        @Override
        public void onBleConnection(BluetoothDevice device, int status) {
        }

        @Override
        public void onDeviceUuidsDiscovery(BluetoothDevice device, ParcelUuid[] uuids) {
        }

        @Override
        public void onBtDeviceConnectStatus(BluetoothDevice device, int status) {
        }
    };

    /**
     * Callback for the commands this class sends during the upgrade flow (target info and
     * communication-way switch). Any send error or non-zero status ends in onUpdateFailed, which
     * undoes the flow and reports the failure to the parked caller.
     */
    private CommandCallback commandCallback = new CommandCallback() {
        @Override
        public void onCommandResponse(CommandBase command) {
            switch (command.getId()) {
                // A target-info reply is cached per connected device before the upgrade decision,
                // so a later command 227 can decide from the cache without asking again.
                case 3://获取设备信息
                    GetTargetInfoCmd getTargetInfoCmd = (GetTargetInfoCmd) command;
                    JL_Log.w(logTag, "-mCommandCallback- recv ... CMD_GET_TARGET_INFO :: " + getTargetInfoCmd);
                    if (getTargetInfoCmd.getStatus() == 0) {
                        TargetInfoResponse info = getTargetInfoCmd.getResponse();
                        deviceStatusManager.updateDeviceTargetInfo(bluetoothOperation.getConnectedDevice(), info);
                        handleTargetInfoForUpgrade(info);
                    } else {
                        JL_Log.i(logTag, "-mCommandCallback- get target info response is error.");
                        onUpdateFailed();
                    }
                    break;
                case 11://通知设备切换通道
                    // Success continues the upgrade with the device stored in pendingDevice by
                    // handleTargetInfoForUpgrade; startUpgradeReConnect then clears it. Without a
                    // stored device the flow cannot go on and is failed.
                    NotifyCommunicationWayCmd communicationWayCmd = (NotifyCommunicationWayCmd) command;
                    JL_Log.w(logTag, "-mCommandCallback- recv ... CMD_SWITCH_DEVICE_REQUEST :: " + communicationWayCmd);
                    if (communicationWayCmd.getStatus() == 0) {
                        if (pendingDevice != null) {//异步重连
                            startUpgradeReConnect(pendingDevice);
                        } else {
                            JL_Log.e(logTag, "-mCommandCallback- response is error. failedToUpdate");
                            onUpdateFailed();
                        }
                    } else {
                        JL_Log.i(logTag, "-mCommandCallback- notify communication way response is error.");
                        onUpdateFailed();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onErrCode(BaseError error) {
            JL_Log.w(logTag, "mCommandCallback -onErrCode- " + error);
            onUpdateFailed();
        }
    };

    /**
     * Runs on the main handler. In first-reconnect mode each run counts one attempt. Trace with
     * classic priority: runs 1 to 3 call otaFastConnectTask, run 4 leaves first-reconnect mode,
     * unpairs and reposts itself after 3000 ms, and run 5 and later use fastConnectTask. With BLE
     * priority the fourth run only leaves first-reconnect mode.
     */
    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {//开始回连
            JL_Log.e(logTag, "start reconnect ..............isFirstReConnect : " +
                    reConnectManager.isFirstReConnect() + ", retryCount : " + retryCount);
            if (reConnectManager.isFirstReConnect()) {
                retryCount++;
                if (retryCount >= 4) {//第一次回连4次失败以后采取取消配对的方式回连
                    reConnectManager.setFirstReConnect(false);
                    retryCount = 0;
                    if (!isBlePriority()) {
                        reConnectManager.tryToUnPairReconnectDevice();
                        CommonUtil.getMainHandler().postDelayed(reconnectTask, 3000);
                        return;
                    }
                }
                if (isBlePriority()) {
                    reConnectManager.fastConnectTask();
                } else {
                    reConnectManager.otaFastConnectTask();
                }
            } else {
                reConnectManager.fastConnectTask();
            }
        }
    };

    private JL_BluetoothManager(@NonNull Context context) {
        // The file-browse and lyric operators are installed on the shared FileBrowseManager before
        // init, so they exist by the time the first connection callback reaches file browsing.
        FileBrowseManager.getInstance().setFileBrowseOperator(new FileBrowseOperatorImpl());
        FileBrowseManager.getInstance().setLrcReadOperator(new LrcReadOperatorImpl());
        init(context);
    }

    /**
     * Only the first call while initialized is false has any effect; later calls with another
     * context are ignored. The operation object receives this manager and its callback, and the
     * reconnect, address and status managers are shared singletons.
     */
    public void init(@NonNull Context context) {
        if (!initialized) {
            bluetoothOperation = new BluetoothOperationImpl(context, this);
            bluetoothOperation.registerBluetoothCallback(bluetoothCallback);
            reConnectManager = DeviceReConnectManager.getInstance(bluetoothOperation);
            deviceAddrManager = DeviceAddrManager.getInstance();
            deviceStatusManager = DeviceStatusManager.getInstance();
            initialized = true;
        }
    }

    /**
     * The context is used only when the instance is first created; later calls return the same
     * object whatever context they pass.
     */
    public static JL_BluetoothManager getInstance(@NonNull Context context) {
        if (null == instance) {
            synchronized (JL_BluetoothManager.class) {
                if (null == instance) {
                    instance = new JL_BluetoothManager(context);
                }
            }
        }
        return instance;
    }

    @Override
    protected void finalize() throws Throwable {
        // Marks the object uninitialized when it is finalized, so an init call made after this
        // point would rebuild the members.
        initialized = false;
        super.finalize();
    }

    public IBluetoothOperation getBluetoothOperation() {
        return bluetoothOperation;
    }

    public BluetoothOption getBluetoothOption() {
        return bluetoothOption;
    }

    @Override
    public boolean addEventListener(IBluetoothEventListener eventListener) {
        if (null == eventListener) return false;
        if (null == eventListeners) {
            eventListeners = new HashSet<>();
        }
        return eventListeners.add(eventListener);
    }

    @Override
    public boolean removeEventListener(IBluetoothEventListener eventListener) {
        if (null == eventListener) return false;
        if (null == eventListeners) return false;
        return eventListeners.remove(eventListener);
    }

    @Override
    public void configure(BluetoothOption option) {
        JL_Log.i(logTag, "---configure--- option : " + option +
                " ,sdk version : 2.3.2,version code : 11");
        if (null == option) {
            option = new BluetoothOption();
            option.setPriority(1);
            option.setReconnect(true);
            option.setBleIntervalMs(500);
            option.setTimeoutMs(3000);
            option.setMtu(512);
            option.setScanFilterData("JLAISDK");
            dispatchError(new BaseError(1, 4097, "BluetoothOption is null, set default value."));
        }
        bluetoothOption = option;
        bluetoothOperation.setBluetoothOption(option);
        bluetoothOperation.checkBleIsConnected();
    }

    @Override
    public boolean isBluetoothEnabled() {
        return bluetoothOperation.isBluetoothEnabled();
    }

    @Override
    public boolean openOrCloseBluetooth(boolean bOpen) {
        return bOpen ? bluetoothOperation.enableBluetooth() : bluetoothOperation.disableBluetooth();
    }

    @Override
    public int scan(int timeoutMs) {
        JL_Log.i(logTag, "---scan--- timeout : " + timeoutMs);
        if (reConnectManager.isEnterUpdateMode()) {
            JL_Log.i(logTag, "---scan--- enter update mode.");
            return 8194;
        }
        if (reConnectManager.isNeedReconnect()) {
            reConnectManager.stopReconnectTask();
        }
        scanType = 0;
        return bluetoothOperation.startBLEScan(timeoutMs);
    }

    @Override
    public int scan(int type, int timeoutMs) {
        if (reConnectManager.isEnterUpdateMode()) {
            JL_Log.i(logTag, "---scan--- enter update mode.");
            return 8194;
        }
        scanType = type;
        JL_Log.i(logTag, "---scan--- type : " + type + ",timeout : " + timeoutMs);
        if (reConnectManager.isNeedReconnect()) {
            reConnectManager.stopReconnectTask();
        }
        if (type == 1) {
            return bluetoothOperation.startDeviceScan(timeoutMs);
        }
        return bluetoothOperation.startBLEScan(timeoutMs);
    }

    @Override
    public int stopScan() {
        JL_Log.i(logTag, "---stopScan--- mScanType : " + scanType);
        if (scanType == 0) {
            JL_Log.w(logTag, "-stopScan- >>>>>>stopBLEScan ");
            return bluetoothOperation.stopBLEScan();
        } else {
            return bluetoothOperation.stopDeviceScan();
        }
    }

    @Override
    public boolean isConnectedByProfile(BluetoothDevice device) {
        JL_Log.i(logTag, "---isConnectedByProfile--- device : " + (device == null ? "null" : device.getName()));
        return bluetoothOperation.isConnectedByProfile(device) == BluetoothProfile.STATE_CONNECTED;
    }

    @Override
    public void startConnectByBreProfiles(BluetoothDevice device) {
        JL_Log.i(logTag, "---startConnectByBreProfiles--- device : " + (device == null ? "null" : device.getName()));
        bluetoothOperation.startConnectByBreProfiles(device);
    }

    @Override
    public boolean disconnectByProfiles(BluetoothDevice device) {
        JL_Log.i(logTag, "---disconnectByProfiles--- device : " + (device == null ? "null" : device.getName()));
        return bluetoothOperation.disconnectByProfiles(device);
    }

    @Override
    public boolean fastConnect() {
        JL_Log.i(logTag, "---fastConnect--- ");
        return bluetoothOperation.fastConnect();
    }

    @Override
    public void disconnect() {
        JL_Log.i(logTag, "---disconnect--- ");
        disconnect(bluetoothOperation.getConnectedDevice());
    }

    @Override
    public ArrayList<BluetoothDevice> getFoundedBluetoothDevices() {
        JL_Log.i(logTag, "---getFoundedBluetoothDevices--- ");
        return bluetoothOperation.getDiscoveredBluetoothDevices();
    }

    @Override
    public void connect(BluetoothDevice device) {
        JL_Log.i(logTag, "---connect--- device : " + (device == null ? "null" : device.getName()));
        bluetoothOperation.connectBtDevice(device);
    }

    @Override
    public void disconnect(BluetoothDevice device) {
        JL_Log.i(logTag, "---disconnect--- device : " + (device == null ? "null" : device.getName()));
        bluetoothOperation.disconnectBtDevice(device);
    }

    @Override
    public List<HistoryBluetoothDevice> getHistoryBluetoothDeviceList() {
        JL_Log.i(logTag, "---getHistoryBleDeviceList--- ");
        return deviceAddrManager.getCacheBleDeviceList();
    }

    @Override
    public void clearHistoryDeviceRecord() {
        JL_Log.i(logTag, "---clearHistoryDeviceRecord--- ");
        deviceAddrManager.clearHistoryDeviceList();
    }

    @Override
    public void removeHistoryDevice(HistoryBluetoothDevice historyBluetoothDevice, IActionCallback<HistoryBluetoothDevice> callback) {
        JL_Log.i(logTag, "---removeHistoryDevice--- ");
        bluetoothOperation.removeHistoryDevice(historyBluetoothDevice, callback);
    }

    @Override
    public String getMappedDeviceAddress(String deviceAddr) {
        JL_Log.i(logTag, "---getMappedDeviceAddress--- deviceAddress : " + deviceAddr);
        return deviceAddrManager.getDeviceAddr(deviceAddr);
    }

    @Override
    public void synchronizationBtDeviceStatus() {
        JL_Log.i(logTag, "---synchronizationBtDeviceStatus---");
        bluetoothOperation.synchronizationBtDeviceStatus();
    }

    @Override
    public int unPair(BluetoothDevice device) {
        JL_Log.i(logTag, "---unPair--- device ： " + (device == null ? "null" : device.getName()));
        return bluetoothOperation.unPair(device);
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        BluetoothDevice device = bluetoothOperation.getConnectedDevice();
        JL_Log.i(logTag, "---getConnectedDevice--- connect device : " + (device == null ? "null" : device.getName()));
        return device;
    }

    @Override
    public boolean sendDataToDevice(BluetoothDevice device, byte[] data) {
        JL_Log.i(logTag, "--sendDataToDevice-- device : " + (device == null ? "null" : device.getName())
                + ", send data : " + (data == null ? "null" : CHexConver.byte2HexStr(data, data.length)));
        if (device == null || data == null) return false;
        boolean ret;
        if (BluetoothUtil.isBleDevice(device)) {
            ret = bluetoothOperation.writeDataToBLEDevice(device, BluetoothConstant.UUID_SERVICE, BluetoothConstant.UUID_WRITE, data) == 0;
        } else {
            ret = bluetoothOperation.writeDataToSppDevice(device, data);
        }
        return ret;
    }

    @Override
    public void receiveDataFromDevice(BluetoothDevice device, byte[] data) {
        ArrayList<BasePacket> packets = ParseHelper.findPacketData(data);
        if (null != packets && packets.size() > 0) {
            for (BasePacket basePacket : packets) {
                CommandBase cmd = ParseHelper.cover2Command(basePacket);
                if (cmd != null) {
                    int opCode = basePacket.getOpCode();
                    // Data packets are routed by their inner op code: 4 goes to voice handling,
                    // file-browse and lyric payloads go to their callbacks on the main thread when
                    // those callbacks are set, and everything else reaches listeners as raw data.
                    if (opCode == 1) {//数据命令
                        JL_Log.i(logTag, "-receiveDataFromDevice- packet.getXmOpCode() : " + basePacket.getXmOpCode());
                        if (basePacket.getXmOpCode() == 4) {
                            JL_Log.i(logTag, "--------handler speex-----data ");
                            VoiceManager.getInstance().onSpeexDataReceive(basePacket.getParamData());
                            continue;
                        }
                        if (bluetoothOption.getFileBrowse() != null && basePacket.getXmOpCode() == Command.CMD_START_FILE_BROWSE) {
                            final byte[] fileData = basePacket.getParamData();
                            CommonUtil.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    bluetoothOption.getFileBrowse().onFileDataReceive(fileData);
                                }
                            });
                            continue;
                        }
                        if (bluetoothOption.getOnLrcCallback() != null && basePacket.getXmOpCode() == Command.CMD_START_LRC_GET) {
                            final byte[] lrcData = basePacket.getParamData();
                            CommonUtil.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    bluetoothOption.getOnLrcCallback().onLrcDataReceive(lrcData);
                                }
                            });
                            continue;
                        }
                        dispatchDeviceData(device, basePacket.getParamData());
                        continue;
                    }
                    // Custom commands are decoded by their first payload byte in
                    // handleCustomCmdData and never reach the generic command path below.
                    if (opCode == 240) {//处理自定义命令
                        handleCustomCmdData(basePacket);
                        continue;
                    }
                    // Type 1 packets are requests started by the device. A known op code is
                    // handled locally and then given to listeners. An unknown one is answered with
                    // status 2 under the device's own sequence number, but only if the device
                    // asked for a reply.
                    if (basePacket.getType() == 1) {//命令
                        if (Command.getValidCommandList().contains(opCode)) {
                            // Op code 229 clears both upgrade flags before the command is handled
                            // or dispatched.
                            if (opCode == 229) {
                                clearUpdateState();
                            }
                            handleCommandResult(cmd);
                            dispatchDeviceCommand(device, cmd);
                        } else {//错误处理,回复为无效参数
                            if (basePacket.getHasResponse() == 1) {
                                CommandBase command = new CommandBase(opCode, "unknownCommand");
                                command.setOpCodeSn(basePacket.getOpCodeSn());
                                command.setStatus(2);
                                sendCommandResponse(command);
                            }
                        }
                        continue;
                    }
                    //处理回复数据
                    switch (opCode) {
                        // What follows handles replies to commands this side sent. Voice-related
                        // replies go to VoiceManager, which parses the raw packet.
                        case 4:
                        case 5:
                        case 210:
                            VoiceManager.getInstance().parseVoiceCmd(basePacket);
                            break;
                        // On a successful reply the cached priority is restored, but only if both
                        // upgrade flags are already clear, and the connected device is then
                        // disconnected.
                        case 231://处理更新命令
                            if (basePacket.getStatus() == 0) {
                                recoveryBluetoothPriority();
                                bluetoothOperation.disconnectBtDevice(bluetoothOperation.getConnectedDevice());
                            }
                            break;
                        case 226://询问设备能否进行更新
                            // A can-update flag of 0 ends the upgrade wait with the timeout still
                            // pending, so the waiter replays its parked command.
                            InquireUpdateCmd inquireUpdateCmd = (InquireUpdateCmd) cmd;
                            if (inquireUpdateCmd.getStatus() == 0) {
                                InquireUpdateResponse response = inquireUpdateCmd.getResponse();
                                if (response != null) {
                                    if (response.getCanUpdateFlag() == 0) {
                                        JL_Log.i(logTag, "-releaseWaitingForUpdateLock- >>>> ");
                                        releaseWaitingForUpdateLock();
                                    }
                                }
                            }
                            break;
                        case 209://设置设备的MTU
                            // The link MTU follows the real value the device returns; a failed
                            // status or missing response leaves it unchanged.
                            SettingsMtuCmd settingsMtuCmd = (SettingsMtuCmd) cmd;
                            if (settingsMtuCmd.getStatus() == 0) {
                                SettingsMtuResponse response = settingsMtuCmd.getResponse();
                                if (null != response) {
                                    ParseHelper.setMaxCommunicationMtu(response.getRealMtu());
                                }
                            }
                            break;
                        case 229://退出OTA模式
                            clearUpdateState();
                            break;
                        case 227: {//设置MTU
                            // A reply to 227 fixes the communication MTU at 511 + 5 = 516, the
                            // same value handleTargetInfoForUpgrade sets for double-backup or
                            // mandatory upgrades.
                            ParseHelper.setMaxCommunicationMtu(511 + 5);
                        }
                        break;
                        default:
                            break;
                    }
                } else {
                    errorEventCallback(new BaseError(3, 12293, "parse data error"));
                }
            }
        }
    }

    @Override
    public void errorEventCallback(BaseError baseError) {
        JL_Log.w(logTag, "receiveDataFromDevice -errorEventCallback- " + baseError);
        dispatchError(baseError);
    }

    @Override
    public void sendCommandAsync(CommandBase command, int timeoutMs, CommandCallback commandCallback) {
        BluetoothDevice device = bluetoothOperation.getConnectedDevice();
        if (command == null || device == null
                || !bluetoothOperation.checkDeviceIsCertify(device)) {
            JL_Log.e("BluetoothOperationImpl", "-sendCommandAsync- " +
                    "send command failed, mConnectedDevice : " + device +
                    ", checkDeviceIsCertify : " + bluetoothOperation.checkDeviceIsCertify(device));
            if (null != commandCallback) {
                BaseError error = new BaseError(3, 12290, "send command failed.");
                if (null != command) {
                    error.setOpCode(command.getId());
                }
                commandCallback.onErrCode(error);
            }
            return;
        }
        // Command 227 for a device that is neither double-backup nor mandatory is not sent now.
        // Both upgrade flags are set, a waiter thread holds the command, and the upgrade decision
        // runs from cached target info or from a new target-info request. If that decision returns
        // true, this call ends here.
        if (command.getId() == 227) {
            boolean isDoubleBackup = deviceStatusManager.isDoubleBackupUpgrade(device);
            JL_Log.i(logTag, "-sendCommandAsync- isDoubleBackUp : " + isDoubleBackup);
            if (!isDoubleBackup) {
                DeviceStatus cacheDeviceStatus = deviceStatusManager.getDeviceStatus(device);
                boolean isMandatory = deviceStatusManager.isMandatoryUpgrade(device);
                JL_Log.i(logTag, "-sendCommandAsync- isMandatoryUpgrade : " + isMandatory);
                if (!isMandatory) {
                    reConnectManager.setEnterUpdateMode(true);
                    reConnectManager.setWaitingForUpdate(true);
                    retryCount = 0;
                    synchronized (waitLock) {
                        // The timeout is armed before the waiter starts, so when the waiter later
                        // checks otaReConnectTimeout it finds it pending unless it already fired
                        // or was cancelled. A second 227 while a waiter exists gets neither a new
                        // waiter nor a new timeout.
                        if (waitDeviceReConnect == null) {
                            startOtaTimeout(commandCallback, 30000L);

                            waitDeviceReConnect = new WaitDeviceReConnect(command, timeoutMs, commandCallback);
                            waitDeviceReConnect.start();
                        }
                    }
                    boolean handle = true;
                    // Without cached target info, a target-info request goes out under the
                    // internal callback, which runs the same decision when the reply arrives;
                    // handle stays true, so the 227 command stays parked meanwhile.
                    if (null != cacheDeviceStatus && null != cacheDeviceStatus.getTargetInfo()) {
                        handle = handleTargetInfoForUpgrade(cacheDeviceStatus.getTargetInfo());
                    } else {
                        int watchOp = -1;
                        GetTargetInfoCmd getTargetInfoCmd = new GetTargetInfoCmd(new GetTargetInfoParam(watchOp));
                        sendCommandAsync(getTargetInfoCmd, 2 * 1000, this.commandCallback);
                    }
                    if (handle) return;
                }
            }
        }
        // Every send takes a new sequence number, and the command is cached before queuing. A
        // replayed command therefore gets a fresh number.
        command.setOpCodeSn(BluetoothUtil.autoIncSN());
        //缓存命令体
        CommandHelper.getInstance().putCommandBase(command);
        BasePacket basePacket = ParseHelper.covert2BasePacket(command, 1);
        if (basePacket != null) {
            // Type 0 data carrying the caller's timeout and callback is queued; DataHandler gets
            // this manager so it can call back into it.
            DataInfo dataInfo = new DataInfo();
            dataInfo.setType(0);
            dataInfo.setBasePacket(basePacket);
            dataInfo.setTimeoutMs(timeoutMs);
            dataInfo.setCallback(commandCallback);
            DataHandler.getInstance(this).addSendData(dataInfo);
        } else {
            JL_Log.e(logTag, "-sendCommandAsync- basePacket is null...");
            BaseError error = new BaseError(3, 4097, "parameter error..");
            error.setOpCode(command.getId());
            dispatchError(error);
        }
    }

    @Override
    public void sendData(CommandBase command, byte[] data) {
        BluetoothDevice device = bluetoothOperation.getConnectedDevice();
        if (command == null || device == null ||
                !bluetoothOperation.checkDeviceIsCertify(device)) {
            BaseError error = new BaseError(3, 12290, "send command failed.");
            if (null != command) {
                error.setOpCode(command.getId());
            }
            dispatchError(error);
            return;
        }
        DataCmd dataCmd = BluetoothUtil.createDataCmd(command, data);
        if (null != dataCmd) {
            dataCmd.setOpCodeSn(BluetoothUtil.autoIncSN());
            //缓存命令体
            CommandHelper.getInstance().putCommandBase(dataCmd);
            BasePacket basePacket = ParseHelper.covert2BasePacket(dataCmd, 1);
            if (null != basePacket) {
                DataInfo dataInfo = new DataInfo();
                dataInfo.setType(0);
                dataInfo.setBasePacket(basePacket);
                DataHandler.getInstance(this).addSendData(dataInfo);
            } else {
                JL_Log.i(logTag, "basePacket is null 22222 ...");
                BaseError error = new BaseError(3, 12293, "command format is error..");
                error.setOpCode(command.getId());
                dispatchError(error);
            }
        } else {
            JL_Log.i(logTag, "dataCmd is null 33333 ...");
            BaseError error = new BaseError(3, 4097, "parameter error..");
            error.setOpCode(command.getId());
            dispatchError(error);
        }
    }

    @Override
    public void sendCommandResponse(CommandBase command) {
        BluetoothDevice device = bluetoothOperation.getConnectedDevice();
        if (command == null || device == null
                || !bluetoothOperation.checkDeviceIsCertify(device)) {
            BaseError error = new BaseError(3, 12290, "send command failed.");
            if (null != command) {
                error.setOpCode(command.getId());
            }
            dispatchError(error);
            return;
        }
        BasePacket basePacket = ParseHelper.covert2BasePacket(command, 0);
        if (null != basePacket) {
            // VoiceManager sees the reply packet before it is queued, so voice state changes
            // before the device receives the reply.
            JL_Log.w(logTag, "=====parseVoiceCmd====== 0000 op code : " + command.getId());
            VoiceManager.getInstance().parseVoiceCmd(basePacket);//录音相关命令,优先处理
            DataInfo dataInfo = new DataInfo();
            dataInfo.setBasePacket(basePacket);
            DataHandler.getInstance(this).addSendData(dataInfo);
        } else {
            JL_Log.i(logTag, "-sendCommandResponse- basePacket is null");
            BaseError error = new BaseError(3, 12293, "command format is error..");
            error.setOpCode(command.getId());
            dispatchError(error);
        }
    }

    /**
     * Handles device requests that need local action before listeners see them; any other id
     * returns without doing anything.
     */
    private void handleCommandResult(CommandBase baseCmd) {
        if (baseCmd == null) return;
        if (baseCmd.getId() == 13) {//文件浏览停止
            StopFileBrowseCmd cmd = (StopFileBrowseCmd) baseCmd;
            // The reason selects the callback: 0 and 1 stop reading (true for 1), 2 calls
            // OnFlayCallback(true), and values above 2 report a read failure with that value.
            final byte status = cmd.getParam().getReason();
            if (status == 0
                    || status == 1) { //停止成功或者用户中断
                CommonUtil.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothOption.getFileBrowse().onFileReadStop(status == 1);
                    }
                });
            } else if (status == 2) { // sdk中断
                CommonUtil.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothOption.getFileBrowse().OnFlayCallback(true);
                    }
                });
            } else if (cmd.getParam().getReason() > 2) {
                CommonUtil.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        //读文件失败
                        bluetoothOption.getFileBrowse().onFileReadFailed(status);
                    }
                });
            }

            // The reply is posted after the callback, so on the main thread it always runs second,
            // and it always carries status 0 whatever the reason was.
            CommonUtil.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    cmd.setStatus(0);
                    sendCommandResponse(cmd); // 回复
                }
            });
        } else if (baseCmd.getId() == 16) { // 歌词结束
            // A non-zero status first tells the lyric callback of the failure; in both cases the
            // same command goes back as the reply, with its status left as received.
            final StopLrcGetCmd cmd = (StopLrcGetCmd) baseCmd;
            final int status = cmd.getStatus();
            if (status == 0) { //停止成功
                CommonUtil.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        sendCommandResponse(cmd); // 回复
                    }
                });
            } else {
                CommonUtil.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        //获取歌词失败
                        bluetoothOption.getOnLrcCallback().onLrcReadFailed(status);
                        sendCommandResponse(cmd); // 回复
                    }
                });
            }
        } else if (baseCmd.getId() == 9) {
            UpdateSysInfoParam param = ((UpdateSysInfoCmd) baseCmd).getParam();
            // The 0xFF mask compares the function byte as unsigned, so a raw byte of -1 matches
            // 255. Each attribute of type 2 is turned into an SD-card list for the file-browse
            // callback, if that callback is set.
            if ((param.getFunction() & 0xFF) == 255) {
                for (AttrBean attr : param.getAttrBeanList()) {
                    if ((attr.getType() & 0xFF) == 2) {
                        List<SDCardBean> list = ParseDataUtil.coverAttrBeanDataToSdCardBean(attr.getAttrData());
                        if (null != bluetoothOption.getFileBrowse()) {
                            bluetoothOption.getFileBrowse().onSdCardChange(list);
                        }
                    }
                }
            }
        }
    }

    private void queryDeviceSysInfo() {
        // Function mark 0x04 asks for the SD-card attributes; the reply is parsed like the type 2
        // attribute in handleCommandResult. Errors are only logged, and the query times out after
        // 2000 ms.
        byte funcMark = 0x04;//读SD卡
        int timeoutMs = 2 * 1000;
        sendCommandAsync(CommandBuilder.buildGetPublicSysInfoCmd(funcMark), timeoutMs, new CommandCallback() {//获取设备的公共信息
            @Override
            public void onCommandResponse(CommandBase command) {
                GetSysInfoCmd info = (GetSysInfoCmd) command;
                if (info.getStatus() == 0) {
                    SysInfoResponse sysInfoResponse = info.getResponse();
                    if (sysInfoResponse != null) {
                        for (AttrBean attr : sysInfoResponse.getAttrs()) {
                            if ((attr.getType() & 0xFF) == 2) {
                                List<SDCardBean> list = ParseDataUtil.coverAttrBeanDataToSdCardBean(attr.getAttrData());//sd卡状态
                                if (null != bluetoothOption.getFileBrowse()) {
                                    bluetoothOption.getFileBrowse().onSdCardChange(list);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onErrCode(BaseError error) {
                JL_Log.e("sen", "dev info sysInfoResponse:" + error.toString());
            }
        });
    }

    /**
     * Each dispatch method follows the same pattern: it posts to the main handler, and when the
     * task runs it copies the listener set and calls every listener. Calls from any thread
     * therefore reach listeners on the main thread in posting order.
     */
    private void dispatchAdapterStatus(boolean bEnabled, boolean bHasBle) {
        CommonUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != eventListeners) {
                    Iterator<IBluetoothEventListener> iterator = new HashSet<>(eventListeners).iterator();
                    while (iterator.hasNext()) {
                        IBluetoothEventListener next = iterator.next();
                        next.onAdapterStatus(bEnabled, bHasBle);
                    }
                }
            }
        });
    }

    private void dispatchDiscovery(BluetoothDevice device) {
        CommonUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != eventListeners) {
                    Iterator<IBluetoothEventListener> iterator = new HashSet<>(eventListeners).iterator();
                    while (iterator.hasNext()) {
                        IBluetoothEventListener next = iterator.next();
                        next.onDiscovery(device);
                    }
                }
            }
        });
    }

    private void dispatchDiscoveryStatus(boolean bBle, boolean bStart) {
        CommonUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                JL_Log.i(logTag, "onDiscoveryStatus: " + bStart);
                if (null != eventListeners) {
                    Iterator<IBluetoothEventListener> iterator = new HashSet<>(eventListeners).iterator();
                    while (iterator.hasNext()) {
                        IBluetoothEventListener callback = iterator.next();
                        callback.onDiscoveryStatus(bBle, bStart);
                    }
                }
            }
        });
    }

    private void dispatchBondStatus(BluetoothDevice bluetoothDevice, int status) {
        CommonUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != eventListeners) {
                    Iterator<IBluetoothEventListener> iterator = new HashSet<>(eventListeners).iterator();
                    while (iterator.hasNext()) {
                        IBluetoothEventListener callback = iterator.next();
                        callback.onBondStatus(bluetoothDevice, status);
                    }
                }
            }
        });
    }

    private void dispatchA2dpStatus(BluetoothDevice device, int a2dpStatus) {
        CommonUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != eventListeners) {
                    Iterator<IBluetoothEventListener> iterator = new HashSet<>(eventListeners).iterator();
                    while (iterator.hasNext()) {
                        IBluetoothEventListener callback = iterator.next();
                        callback.onA2dpStatus(device, a2dpStatus);
                    }
                }
            }
        });
    }

    private void dispatchHfpStatus(BluetoothDevice device, int hfpStatus) {
        CommonUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != eventListeners) {
                    Iterator<IBluetoothEventListener> iterator = new HashSet<>(eventListeners).iterator();
                    while (iterator.hasNext()) {
                        IBluetoothEventListener callback = iterator.next();
                        callback.onHfpStatus(device, hfpStatus);
                    }
                }
            }
        });
    }

    private void dispatchConnection(BluetoothDevice bleDevice, int status) {
        CommonUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != eventListeners) {
                    Iterator<IBluetoothEventListener> iterator = new HashSet<>(eventListeners).iterator();
                    while (iterator.hasNext()) {
                        IBluetoothEventListener callback = iterator.next();
                        callback.onConnection(bleDevice, status);
                    }
                }
            }
        });
    }

    private void dispatchSppStatus(BluetoothDevice device, int sppStatus) {
        CommonUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != eventListeners) {
                    Iterator<IBluetoothEventListener> iterator = new HashSet<>(eventListeners).iterator();
                    while (iterator.hasNext()) {
                        IBluetoothEventListener callback = iterator.next();
                        callback.onSppStatus(device, sppStatus);
                    }
                }
            }
        });
    }

    private void dispatchDeviceCommand(BluetoothDevice device, CommandBase cmd) {
        CommonUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != eventListeners) {
                    Iterator<IBluetoothEventListener> iterator = new HashSet<>(eventListeners).iterator();
                    while (iterator.hasNext()) {
                        IBluetoothEventListener callback = iterator.next();
                        callback.onDeviceCommand(device, cmd);
                    }
                }
            }
        });
    }

    private void dispatchDeviceData(BluetoothDevice device, byte[] data) {
        CommonUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != eventListeners) {
                    Iterator<IBluetoothEventListener> iterator = new HashSet<>(eventListeners).iterator();
                    while (iterator.hasNext()) {
                        IBluetoothEventListener callback = iterator.next();
                        callback.onDeviceData(device, data);
                    }
                }
            }
        });
    }

    private void dispatchDeviceVoiceData(BluetoothDevice device, byte[] data) {
        CommonUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != eventListeners) {
                    Iterator<IBluetoothEventListener> iterator = new HashSet<>(eventListeners).iterator();
                    while (iterator.hasNext()) {
                        IBluetoothEventListener callback = iterator.next();
                        callback.onDeviceVoiceData(device, data);
                    }
                }
            }
        });
    }

    private void dispatchDeviceVadEnd(BluetoothDevice device) {
        CommonUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != eventListeners) {
                    Iterator<IBluetoothEventListener> iterator = new HashSet<>(eventListeners).iterator();
                    while (iterator.hasNext()) {
                        IBluetoothEventListener callback = iterator.next();
                        callback.onDeviceVadEnd(device);
                    }
                }
            }
        });
    }

    /**
     * Errors reach listeners only through this method; callers with a CommandCallback report to
     * that callback instead.
     */
    private void dispatchError(BaseError error) {
        CommonUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != eventListeners) {
                    Iterator<IBluetoothEventListener> iterator = new HashSet<>(eventListeners).iterator();
                    while (iterator.hasNext()) {
                        IBluetoothEventListener callback = iterator.next();
                        callback.onError(error);
                    }
                }
            }
        });
    }

    private void dispatchShowDialog(BluetoothDevice device, BleScanMessage bleScanMessage) {
        CommonUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != eventListeners) {
                    Iterator<IBluetoothEventListener> iterator = new HashSet<>(eventListeners).iterator();
                    while (iterator.hasNext()) {
                        IBluetoothEventListener callback = iterator.next();
                        callback.onShowDialog(device, bleScanMessage);
                    }
                }
            }
        });
    }

    /**
     * The payload's first byte is a flag that selects the sub-command, and the remaining bytes are
     * its parameters. Packet type 1 is a request from the device; type 0 is a reply to a custom
     * command this side sent.
     */
    private void handleCustomCmdData(BasePacket basePacket) {
        if (basePacket == null || basePacket.getOpCode() != 240)
            return;
        int packType = basePacket.getType();
        int hasResponse = basePacket.getHasResponse();
        byte[] data = basePacket.getParamData();
        JL_Log.i(logTag, "-handleCustomCmdData- pack : " + basePacket.toString());
        // An empty payload has no flag byte, so nothing is decoded or answered.
        if (data == null || data.length <= 0) return;
        int len = data.length;
        int flag = CHexConver.byteToInt(data[0]);
        if (packType == 1) {
            if (PrivateCommand.getPrivateCommandList().contains(flag)) {
                switch (flag) {
                    // Layout is flag, id, then parameters. Trace: a 5-byte payload gives flagId
                    // from byte 1 and a 3-byte parameter from bytes 2 to 4; a 2-byte payload gives
                    // an empty parameter. The command goes to listeners with the device's sequence
                    // number, then is answered with status 0 if the device asked.
                    case 1: {
                        if (len > 1) {
                            int flagId = CHexConver.byteToInt(data[1]);
                            byte[] param = new byte[0];
                            if (len > 2) {
                                param = new byte[len - 2];
                                if (data.length >= (2 + param.length)) {
                                    System.arraycopy(data, 2, param, 0, param.length);
                                }
                            }
                            CustomDataParam customDataParam = new CustomDataParam(flagId, param);
                            CustomDataCmd customDataCmd = new CustomDataCmd(customDataParam);
                            customDataCmd.setOpCodeSn(basePacket.getOpCodeSn());
                            dispatchDeviceCommand(bluetoothOperation.getConnectedDevice(), customDataCmd);
                            if (hasResponse == 1) {
                                customDataCmd.setStatus(0);
                                sendCommandResponse(customDataCmd);
                            }
                        }
                    }
                    break;
                    case 2:
                        // Only a payload of exactly 5 bytes counts: the flag plus four bytes
                        // turned into an int by CHexConver. If requested, the reply echoes that
                        // int with status 1; nothing else changes.
                        if (len == 5) {//flag + int
                            byte[] flagBt = new byte[4];
                            System.arraycopy(data, 1, flagBt, 0, flagBt.length);
                            int otaFlag = CHexConver.bytesToInt(flagBt);

                            if (hasResponse == 1) {
                                DevicePrivateDataParam devicePrivateDataParam = new DevicePrivateDataParam(otaFlag);
                                DevicePrivateDataCmd devicePrivateDataCmd = new DevicePrivateDataCmd(devicePrivateDataParam);
                                devicePrivateDataCmd.setOpCodeSn(basePacket.getOpCodeSn());
                                devicePrivateDataCmd.setStatus(1);
                                sendCommandResponse(devicePrivateDataCmd);
                            }
                        }
                        break;
                    case 3://通知切换通道
                        // The device's requested communication way is only acknowledged with
                        // status 0; the local priority is not changed here.
                        if (len > 1) {
                            int way = CHexConver.byteToInt(data[1]);
                            if (hasResponse == 1) {
                                NotifyCommunicationWayParam param = new NotifyCommunicationWayParam(way);
                                NotifyCommunicationWayCmd cmd = new NotifyCommunicationWayCmd(param);
                                cmd.setOpCodeSn(basePacket.getOpCodeSn());
                                cmd.setStatus(0);
                                sendCommandResponse(cmd);
                            }
                        }
                        break;
                    case 4://通知手机APP,SPP连接成功
                        if (hasResponse == 1) {
                            NotifySppStatusCmd cmd = new NotifySppStatusCmd();
                            cmd.setOpCodeSn(basePacket.getOpCodeSn());
                            cmd.setStatus(0);
                            sendCommandResponse(cmd);
                        }
                        break;
                    case 8://通知手机APP要取消配对
                        if (hasResponse == 1) {
                            NotifyCancelPairCmd cmd = new NotifyCancelPairCmd();
                            cmd.setOpCodeSn(basePacket.getOpCodeSn());
                            cmd.setStatus(0);
                            sendCommandResponse(cmd);
                        }
                        break;
                    case 5://通知低功耗
                        // The reply goes out before the state change. Status 0 marks the connected
                        // device as in low-power mode; status 1 clears that and checks whether the
                        // classic profiles need reconnecting. Other status values change nothing.
                        if (len > 1) {
                            int status = CHexConver.byteToInt(data[1]);
                            DeviceBluetoothNotifyCmd cmd = new DeviceBluetoothNotifyCmd(status);
                            cmd.setOpCodeSn(basePacket.getOpCodeSn());
                            if (hasResponse == 1) {
                                cmd.setStatus(0);
                                sendCommandResponse(cmd);
                            }
                            switch (status) {
                                case 0://进入低功耗
                                    deviceStatusManager.updateDeviceIsEnterLowPowerMode(bluetoothOperation.getConnectedDevice(), true);
                                    break;
                                case 1://退出低功耗
                                    deviceStatusManager.updateDeviceIsEnterLowPowerMode(bluetoothOperation.getConnectedDevice(), false);
                                    checkBreProfilesStatus(bluetoothOperation.getConnectedDevice());
                                    break;
                            }
                        }
                        break;
                }
            } else {//对于未知命令，回复错误码
                // A flag outside the private command list is answered with status 2 when a reply
                // was requested, and is not passed to listeners.
                if (hasResponse == 1) {
                    CustomCmdBase cmd = new CustomCmdBase("unknownCommand", new CustomCommonParam(flag));
                    cmd.setOpCodeSn(basePacket.getOpCodeSn());
                    cmd.setStatus(2);
                    sendCommandResponse(cmd);
                }
            }
        } else if (packType == 0) {
            // Only flag 6 is handled among replies: status 0 starts the upgrade reconnect with the
            // currently connected device, and any other status fails the upgrade.
            int status = basePacket.getStatus();
            switch (flag) {
                case 6://通知设备进入升级模式的回复
                    if (status == 0) {//成功
                        //异步重连
                        startUpgradeReConnect(bluetoothOperation.getConnectedDevice());
                    } else {//失败
                        JL_Log.i(logTag, "PRIVATE_CMD_NOTIFY_DEVICE_UPDATE_MODE response status failure.");
                        onUpdateFailed();
                    }
                    break;
            }
        }
    }

    /**
     * Runs after the device leaves low-power mode. A cached classic companion that is disconnected
     * is reconnected through its profiles, and its address is recorded so checkNeedResponse can
     * count retries. An already connected companion only clears the low-power flag.
     */
    private void checkBreProfilesStatus(BluetoothDevice device) {
        if (device == null) return;
        BluetoothDevice edrDevice = bluetoothOperation.getCacheEdrDevice(device);
        if (edrDevice == null || BluetoothUtil.isBleDevice(edrDevice)) return;
        int status = bluetoothOperation.isConnectedByProfile(edrDevice);
        if (status == BluetoothProfile.STATE_DISCONNECTED) {
            JL_Log.i(logTag, "-checkBreProfilesStatus- startConnectByBreProfiles.");
            retryConnectEdrCount = 0;
            deviceStatusManager.updateDeviceReConnectEdrAddress(bluetoothOperation.getConnectedDevice(), edrDevice.getAddress());
            bluetoothOperation.startConnectByBreProfiles(edrDevice);
        } else if (status == BluetoothProfile.STATE_CONNECTED) {
            if (deviceStatusManager.isEnterLowPowerMode(device)) {
                JL_Log.i(logTag, "-checkBreProfilesStatus- exist low power mode.");
                deviceStatusManager.updateDeviceIsEnterLowPowerMode(device, false);
            }
        } else {
            JL_Log.i(logTag, "-checkBreProfilesStatus- not work.");
        }
    }

    /**
     * Reverses the upgrade setup: cancels the timeout, stops reconnecting and clears both flags.
     * It wakes the waiter so its thread ends. Because the timeout is null by then, the parked
     * command is not sent; the caller of that command gets the timeout's error at once instead.
     */
    private void onUpdateFailed() {
        JL_Log.e(logTag, ">>>>>>>>>>>>>>>>>>> failedToUpdate <<<<<<<<<<<<<<<<<<<<<<<<<<<");
        if (reConnectManager.isWaitingForUpdate()) {
            JL_Log.e(logTag, "-failedToUpdate- >>>>> stop reconnect -----");
            OTAReConnectTimeout timeout = otaReConnectTimeout;
            cancelOtaTimeout();
            reConnectManager.setWaitingForUpdate(false);
            reConnectManager.stopReconnectTask();
            if (waitDeviceReConnect != null) {
                waitDeviceReConnect.notifyWaiter();
            }
            if (timeout != null && timeout.callback != null) {
                timeout.callback.onErrCode(new BaseError(4, 16385, "OTA update failed"));
            }
        }
        if (reConnectManager.isEnterUpdateMode()) {
            reConnectManager.setEnterUpdateMode(false);
        }
    }

    private void startOtaTimeout(CommandCallback commandCallback, long timeout) {
        // The previous timeout is removed first, so at most one OTA timeout is pending on the main
        // handler.
        cancelOtaTimeout();
        otaReConnectTimeout = new OTAReConnectTimeout(commandCallback);
        CommonUtil.getMainHandler().postDelayed(otaReConnectTimeout, timeout);
    }

    private void cancelOtaTimeout() {
        // Clearing the field is what keeps the waiter from replaying its command; removing the
        // posted task alone would not.
        if (otaReConnectTimeout != null) {
            CommonUtil.getMainHandler().removeCallbacks(otaReConnectTimeout);
            otaReConnectTimeout = null;
        }
    }

    /**
     * Only profile changes for the reconnect target or for the recorded classic address are
     * handled. A connect clears the recorded address, the retry count and low-power mode.
     */
    private void checkNeedResponse(BluetoothDevice device, int profileState) {
        if (device == null) return;
        String reConnectEdrAddress = deviceStatusManager.getReconnectEdrAddress(bluetoothOperation.getConnectedDevice());
        JL_Log.i(logTag, "-checkNeedResponse- status : " + profileState +
                ", reconnectEdrAddr : " + reConnectEdrAddress+ ", retryConnectEdrCount : " + retryConnectEdrCount);

        final boolean isCachedReConnectEdrDevice = !TextUtils.isEmpty(reConnectEdrAddress)
                && reConnectEdrAddress.equals(device.getAddress());
        if (reConnectManager.checkIsReconnectDevice(device) || isCachedReConnectEdrDevice) {
            if (profileState == BluetoothProfile.STATE_CONNECTED) {//如果是已连接
                retryConnectEdrCount = 0;
                deviceStatusManager.updateDeviceReConnectEdrAddress(bluetoothOperation.getConnectedDevice(), null);
                if (deviceStatusManager.isEnterLowPowerMode(device)) {
                    JL_Log.i(logTag, "-checkNeedResponse- exist low power mode.");
                    deviceStatusManager.updateDeviceIsEnterLowPowerMode(device, false);
                }
            } else if (profileState == BluetoothProfile.STATE_DISCONNECTED) {
                // Retries begin only when both HFP and A2DP are down. Trace outside an upgrade
                // wait: the first and second disconnects reconnect the profiles, the third clears
                // the recorded address and count, so later disconnects are not retried.
                if ( bluetoothOperation.isConnectedByHfp(device) == BluetoothProfile.STATE_DISCONNECTED &&
                        bluetoothOperation.isConnectedByA2dp(device) == BluetoothProfile.STATE_DISCONNECTED) {
                    if (isCachedReConnectEdrDevice && !reConnectManager.isWaitingForUpdate()) {
                        retryConnectEdrCount++;
                        if (retryConnectEdrCount >= 3) {
                            retryConnectEdrCount = 0;
                            deviceStatusManager.updateDeviceReConnectEdrAddress(bluetoothOperation.getConnectedDevice(), null);
                        } else bluetoothOperation.startConnectByBreProfiles(device);
                    }
                }
                // Called on every disconnect of a matching device, but it returns at once unless
                // an upgrade wait is active.
                checkNeedReConnect(device, profileState);
            }
        }
    }

    /**
     * Like onUpdateFailed, but the OTA timeout is left pending, so the waiter re-sends the parked
     * command and then cancels the timeout itself. Both clear update mode even when no wait was
     * active.
     */
    private void releaseWaitingForUpdateLock() {
        JL_Log.i(logTag, "-releaseWaitingForUpdateLock-");
        if (reConnectManager.isWaitingForUpdate()) {
            reConnectManager.stopReconnectTask();
            reConnectManager.setWaitingForUpdate(false);
            if (waitDeviceReConnect != null) {
                waitDeviceReConnect.notifyWaiter();
            }
        }
        if (reConnectManager.isEnterUpdateMode()) {
            reConnectManager.setEnterUpdateMode(false);
        }
    }

    /**
     * 检查是否需要进行回连
     *
     * @param bleDevice BLE设备
     * @param status    连接状态
     */
    private void checkNeedReConnect(BluetoothDevice bleDevice, int status) {
        // Outside an upgrade wait no reconnect is scheduled.
        if (!reConnectManager.isWaitingForUpdate()) return;
        BluetoothDevice connDevice = bluetoothOperation.getConnectedDevice();
        JL_Log.i(logTag, "-checkNeedReConnect- priority : " + bluetoothOption.getPriority() + " , status : " + status + " , mConnectedDevice : " + BluetoothUtil.printBtDeviceInfo(connDevice));
        // With BLE priority a reconnect runs 500 ms later only when nothing is connected; removing
        // the pending task first means repeated drops leave a single scheduled run.
        if (isBlePriority()) {//BLE优先
            if (connDevice == null) {
                CommonUtil.getMainHandler().removeCallbacks(reconnectTask);
                CommonUtil.getMainHandler().postDelayed(reconnectTask, 500);
            }
        } else {//SPP优先
            // With classic priority only status 0 is acted on, and only once both audio profiles
            // are down. With nothing connected a reconnect is scheduled; if the dropped device is
            // still the connected one, its SPP link is closed instead.
            if (status == 0) {//SPP断开，尝试回连经典蓝牙设备
                int deviceA2dpStatus = bluetoothOperation.isConnectedByA2dp(bleDevice);
                int deviceHfpStatus = bluetoothOperation.isConnectedByHfp(bleDevice);
                JL_Log.w(logTag, "-checkNeedReConnect- spp priority, deviceA2dpStatus : " + deviceA2dpStatus + ",deviceHfpStatus : " + deviceHfpStatus);
                if (deviceA2dpStatus == BluetoothProfile.STATE_DISCONNECTED
                        && deviceHfpStatus == BluetoothProfile.STATE_DISCONNECTED) {
                    if (connDevice == null) {
                        CommonUtil.getMainHandler().removeCallbacks(reconnectTask);
                        CommonUtil.getMainHandler().postDelayed(reconnectTask, 500);
                    } else {
                        if (BluetoothUtil.deviceEquals(connDevice, bleDevice)) {
                            bluetoothOperation.disconnectSPPDevice(connDevice);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the upgrade continues asynchronously through a communication-way switch,
     * so sendCommandAsync keeps command 227 parked. Returns false for a null target info or a
     * double-backup or mandatory device, where the command is sent directly.
     */
    private boolean handleTargetInfoForUpgrade(TargetInfoResponse targetInfo) {
        if (null != targetInfo) {
            if (!targetInfo.isSupportDoubleBackup() && (targetInfo.getMandatoryUpgradeFlag() == 0)) {//非双备份且非强制升级
                JL_Log.w(logTag, "-handlerTargetInfoForUpgrade- enter update mode... 0");
                // The original priority is cached, and priority 1 is forced, only once per upgrade
                // and only when starting from BLE priority; recoveryBluetoothPriority later puts
                // the cached value back.
                if (!deviceAddrManager.isChangeBleForUpgrade() && isBlePriority()) {//OTA升级若已经切换到SPP优先的则不再处理
                    deviceAddrManager.setCacheBluetoothPriority(bluetoothOption.getPriority());
                    bluetoothOption.setPriority(1);
                }
                // The device is stored for the internal callback, which uses it when the switch is
                // acknowledged and then clears it through startUpgradeReConnect.
                pendingDevice = bluetoothOperation.getConnectedDevice();
                NotifyCommunicationWayParam notifyParam = new NotifyCommunicationWayParam(bluetoothOption.getPriority());
                NotifyCommunicationWayCmd cmd = new NotifyCommunicationWayCmd(notifyParam);
                int timeoutMs = 2 * 1000;
                sendCommandAsync(cmd, timeoutMs, commandCallback);
                return true;
            }
            // Double-backup or mandatory: the MTU is set to 516 and any upgrade wait ends at once,
            // so a parked waiter replays its command while the timeout is still pending.
            ParseHelper.setMaxCommunicationMtu(511 + 5);
            JL_Log.w(logTag, "-handlerTargetInfoForUpgrade- enter update mode... 1");
            if (reConnectManager.isWaitingForUpdate()) {
                JL_Log.e(logTag, "-handlerTargetInfoForUpgrade- -强制升级- >>>>> stop reconnect -----");
                reConnectManager.setWaitingForUpdate(false);
                reConnectManager.stopReconnectTask();
                if (waitDeviceReConnect != null) {
                    waitDeviceReConnect.notifyWaiter();
                }
            }
        }
        return false;
    }

    /**
     * Marks the upgrade wait active and sets the reconnect address: the cached classic companion's
     * address unless the upgrade changed to BLE, otherwise the device's own. A null device returns
     * before any state changes.
     */
    private void startUpgradeReConnect(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        String reconnectAddr = device.getAddress();
        BluetoothDevice cacheEdrDevice = bluetoothOperation.getCacheEdrDevice(device);
        if (cacheEdrDevice != null && !deviceAddrManager.isChangeBleForUpgrade()) {
            reconnectAddr = cacheEdrDevice.getAddress();
        }
        reConnectManager.setWaitingForUpdate(true);
        reConnectManager.setReconnectAddress(reconnectAddr);
        //异步重连
        int srcPriority = bluetoothOption.getPriority();
        if (deviceAddrManager.getCacheBluetoothPriority() != -1) {
            srcPriority = deviceAddrManager.getCacheBluetoothPriority();
        }
        JL_Log.w(logTag, "-startUpgradeReConnect- mEdrDevice : " + (cacheEdrDevice == null ? "null" : cacheEdrDevice.getName()) +
                ", cacheBleAddr : " + BluetoothUtil.printBtDeviceInfo(device) +
                ", srcPriority : " + srcPriority + ", reConnectAddr : " + reconnectAddr);
        // For a classic device the current link is torn down so the reconnect can start from the
        // resulting disconnect callbacks. With a connected companion the profiles are closed
        // first; without a companion the SPP link is closed directly.
        if (!BluetoothUtil.isBleDevice(device)) {//设备为经典蓝牙,断开SPP连接
            if (cacheEdrDevice != null) {
                boolean isConnectEdr = bluetoothOperation.isConnectedByProfile(cacheEdrDevice) == BluetoothProfile.STATE_CONNECTED;
                JL_Log.i(logTag, "-startUpgradeReConnect- isConnectEdr : " + isConnectEdr);
                if (isConnectEdr) {//EDR已连接时先断开EDR
                    boolean disconnectEdrRet = bluetoothOperation.disconnectByProfiles(cacheEdrDevice);
                    JL_Log.i(logTag, "-startUpgradeReConnect- disconnectEdrRet : " + disconnectEdrRet);
                    // A false result from disconnectByProfiles is treated as the profiles already
                    // being down, so the SPP link is closed directly.
                    if (!disconnectEdrRet) {//EDR已经断开
                        JL_Log.i(logTag, "-startUpgradeReConnect- edr is disconnected. disconnectSPPDevice.");
                        bluetoothOperation.disconnectSPPDevice(device);
                    }
                } else {
                    //A2DP或HFP已断开时检查是否需要回连
                    if (bluetoothOperation.isConnectedByA2dp(cacheEdrDevice) == BluetoothProfile.STATE_DISCONNECTED
                            || bluetoothOperation.isConnectedByHfp(cacheEdrDevice) == BluetoothProfile.STATE_DISCONNECTED) {
                        checkNeedReConnect(cacheEdrDevice, 0);
                    }
                }
            } else {
                JL_Log.i(logTag, "-startUpgradeReConnect- edr device is null, disconnectSPPDevice.");
                bluetoothOperation.disconnectSPPDevice(device);
            }
        } else {//BLE升级，延时5s开启回连
            // A BLE upgrade does no teardown here; the reconnect runs 5000 ms later, replacing any
            // reconnect already scheduled.
            CommonUtil.getMainHandler().removeCallbacks(reconnectTask);
            CommonUtil.getMainHandler().postDelayed(reconnectTask, 5 * 1000);
        }
        // Cleared in every path past the null check, so a later switch acknowledgement without a
        // new target-info decision fails the upgrade.
        pendingDevice = null;
    }

    /**
     * Clears both flags without waking the waiter or cancelling the timeout.
     */
    private void clearUpdateState() {
        if (reConnectManager.isWaitingForUpdate()) {
            reConnectManager.setWaitingForUpdate(false);
        }
        if (reConnectManager.isEnterUpdateMode()) {
            reConnectManager.setEnterUpdateMode(false);
        }
    }

    private void recoveryBluetoothPriority() {
        JL_Log.e(logTag, "-recoveryBluetoothPriority- CacheBluetoothPriority : "
                + deviceAddrManager.getCacheBluetoothPriority() +
                ", isEnterUpdateMode : " + reConnectManager.isEnterUpdateMode() +
                ",isWaitingForUpdate : " + reConnectManager.isWaitingForUpdate());
        // -1 means no priority is cached. The restore happens only when both upgrade flags are
        // clear, which is why callers clear update mode first.
        if (deviceAddrManager.getCacheBluetoothPriority() != -1 && !reConnectManager.isEnterUpdateMode()
                && !reConnectManager.isWaitingForUpdate()) {//需要修正
            bluetoothOption.setPriority(deviceAddrManager.getCacheBluetoothPriority());
            deviceAddrManager.setCacheBluetoothPriority(-1);
        }
    }

    private boolean isBlePriority() {
        // Priority 0 selects the BLE reconnect paths; every other value, including the default 1
        // and the value forced for upgrades, takes the classic paths.
        return bluetoothOption.getPriority() == 0;
    }

    /**
     * OTA重连超时任务
     */
    private class OTAReConnectTimeout implements Runnable {
        /**
         * The caller's callback for the parked command; onUpdateFailed reads it to report the
         * failure when the timeout is cancelled early.
         */
        private CommandCallback callback;

        OTAReConnectTimeout(CommandCallback callback) {
            this.callback = callback;
        }

        /**
         * Fires when no reconnect completed within the timeout. The field is cleared to null
         * first, so onUpdateFailed does not report this error a second time, and the waiter it
         * wakes skips replay. Nothing is done when the waiter already took the timeout (cancelled
         * it) while this run waited for the lock.
         */
        @Override
        public void run() {
            synchronized (waitLock) {
                if (otaReConnectTimeout != this) return;
                JL_Log.w(logTag, "OTAReConnectTimeout  is start.");
                otaReConnectTimeout = null;
                onUpdateFailed();
                CommonUtil.getMainHandler().removeCallbacks(reconnectTask);
                if (null != callback) {
                    callback.onErrCode(new BaseError(4, 16385, "OTA update failed"));
                }
            }
        }
    }

    /**
     * OTA升级时等待设备重连，当重连完成后，继续发送对应的命令
     */
    private class WaitDeviceReConnect extends Thread {
        /**
         * The parked command, its timeout and its callback, replayed unchanged through
         * sendCommandAsync.
         */
        private CommandBase command;
        private int timeoutMs;
        private CommandCallback callback;
        /**
         * Set just before the first wait, so notifyWaiter does nothing until the thread has
         * parked. If the waiting flag is cleared before the thread runs, the loop never waits.
         */
        private boolean waiting;

        private WaitDeviceReConnect(CommandBase command, int timeoutMs, CommandCallback callback) {
            super("WaitDeviceReConnect");
            this.command = command;
            this.timeoutMs = timeoutMs;
            this.callback = callback;
        }

        @Override
        public void run() {
            JL_Log.i(logTag, "WaitDeviceReConnect start");
            synchronized (waitLock) {
                while (reConnectManager.isWaitingForUpdate()) {
                    try {
                        waiting = true;
                        waitLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        waiting = false;
                        break;
                    }
                }
                JL_Log.i(logTag, "wait over...." +
                        " mOTAReConnectTimeout : " + otaReConnectTimeout);
                // The command is replayed only while the OTA timeout is still pending. If the
                // timeout already fired, it set otaReConnectTimeout to null and ran onUpdateFailed
                // and the caller's onErrCode. In that case the queued command is dropped, so the
                // caller never gets both an error and a response. The lock keeps the timeout from
                // firing between the check and the cancel.
                if (otaReConnectTimeout != null) {
                    sendCommandAsync(command, timeoutMs, callback);
                    cancelOtaTimeout();
                }
                // Clearing the reference here lets the next command 227 that is not double-backup
                // and not mandatory create and start a fresh waiter thread. sendCommandAsync only
                // builds a new one when this field is null, and checks it under the same lock.
                waitDeviceReConnect = null;
            }
            JL_Log.i(logTag, "WaitDeviceReConnect end");
        }

        /**
         * The waiter re-checks isWaitingForUpdate after waking, so every caller clears that flag
         * before calling this; otherwise the thread waits again. notify wakes one thread, and only
         * the waiter waits on this lock.
         */
        private void notifyWaiter() {
            synchronized (waitLock) {
                if (waiting) {
                    waitLock.notify();
                }
            }
        }

    }

}
