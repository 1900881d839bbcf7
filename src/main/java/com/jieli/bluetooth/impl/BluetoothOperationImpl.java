/*
 * Drives the connect, authenticate and set-up lifecycle of devices that can be reached over BLE, a
 * classic SPP data link and the A2DP/HFP audio profiles, building on the primitives and callbacks
 * of BluetoothBleConnect. A BLE link goes through status 1, service discovery, notification
 * enable, challenge-response authentication, an MTU change, then GetTargetInfoCmd. An SPP link
 * goes through status 1, authentication, then target info. handlerDeviceTargetInfo then picks the
 * next step: connect the classic profiles, switch channel, wake the classic side or report
 * connected. Results pass through notifyConnectionStatus, and every timer is a Runnable posted on
 * CommonUtil's main handler that shares this object's fields.
 */
package com.jieli.bluetooth.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.jieli.bluetooth.bean.DataInfo;
import com.jieli.bluetooth.bean.DeviceStatus;
import com.jieli.bluetooth.bean.HistoryBluetoothDevice;
import com.jieli.bluetooth.bean.RemoveHistoryDeviceTask;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.command.DisconnectClassicBluetoothCmd;
import com.jieli.bluetooth.bean.command.GetTargetInfoCmd;
import com.jieli.bluetooth.bean.command.NotifyClassicBluetoothWakeUpCmd;
import com.jieli.bluetooth.bean.command.NotifyCommunicationWayCmd;
import com.jieli.bluetooth.bean.parameter.GetTargetInfoParam;
import com.jieli.bluetooth.bean.parameter.NotifyCommunicationWayParam;
import com.jieli.bluetooth.bean.response.TargetInfoResponse;
import com.jieli.bluetooth.constant.BluetoothConstant;
import com.jieli.bluetooth.constant.ErrorCode;
import com.jieli.bluetooth.interfaces.IActionCallback;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothManager;
import com.jieli.bluetooth.tool.DataHandler;
import com.jieli.bluetooth.tool.DeviceAddrManager;
import com.jieli.bluetooth.tool.DeviceReConnectManager;
import com.jieli.bluetooth.tool.DeviceStatusManager;
import com.jieli.bluetooth.tool.ParseHelper;
import com.jieli.bluetooth.tool.SpeexHandler;
import com.jieli.bluetooth.tool.VoiceManager;
import com.jieli.bluetooth.utils.BluetoothUtil;
import com.jieli.bluetooth.utils.CHexConver;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.bluetooth.utils.JL_Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BluetoothOperationImpl extends BluetoothBleConnect {

    /**
     * Sends the device commands (target info, communication way, wake-up, classic disconnect) and
     * supplies the DataHandler that receives authenticated data. The constructor rejects a null
     * manager through CommonUtil.checkNotNull.
     */
    private IBluetoothManager bluetoothManager;

    /**
     * The device whose channel finished authentication and entered set-up. It is assigned only
     * through setConnectedDevice and is cleared when notifyConnectionStatus handles status 2 or 0.
     * It is volatile because Bluetooth callbacks, main-handler tasks and the speex listener all
     * read it.
     */
    private volatile BluetoothDevice connectedDevice;
    private DeviceAddrManager deviceAddrManager;
    private DeviceReConnectManager reConnectManager;
    private DeviceStatusManager deviceStatusManager;
    /**
     * Device whose status reports notifyConnectionStatus keeps from onConnection. It is set when
     * handlerDeviceTargetInfo drops a link after a BLE address change, and cleared when that
     * device reports status 2 or 0.
     */
    private BluetoothDevice pendingDisconnectDevice;
    /**
     * Device that connectBtDevice dropped to make room for a new one. The next status 0 or 2 from
     * it in onSppStatus or onBleConnection is swallowed and clears this field, so that disconnect
     * never reaches notifyConnectionStatus.
     */
    private BluetoothDevice previousConnectedDevice;
    /**
     * The one history removal in progress. checkUnPairFinished advances it on each unbond event,
     * and onError ends it when an unpair for its devices fails. A new removeHistoryDevice call
     * replaces it.
     */
    private RemoveHistoryDeviceTask removeHistoryTask;
    /**
     * Classic device waiting for pairing or an SDP UUID fetch before its profiles are connected.
     * Together with isRequestUuid it tells onDeviceUuidsDiscovery which result to act on, and
     * notifyDeviceStatus clears both once that device's profile connects or disconnects.
     */
    private BluetoothDevice needConnectEdrDevice;
    private boolean isRequestUuid;
    /**
     * BLE and classic devices whose unpair was requested after an address change. Each is cleared
     * on its unbond event, on an unpair error for its address, or by any status other than 3 in
     * notifyConnectionStatus.
     */
    private BluetoothDevice unPairBleDevice;
    private BluetoothDevice unPairEdrDevice;
    /**
     * isChangeMtu is true while an MTU request sent by ChangeMtuRunnable waits for
     * onBleDataBlockChanged; isMtuNotified records that such a callback already came.
     * onBleConnection resets both on every status except 3.
     */
    private boolean isChangeMtu = false;
    private boolean isMtuNotified = false;
    /**
     * pendingEdrDevice is the classic connection target, and pendingEdrList holds the other
     * classic devices that startConnectEdrDevice disconnects first. edrToDisconnect is the queued
     * device whose profile disconnect is awaited; its A2DP/HFP events advance the queue instead of
     * getting normal handling.
     */
    private BluetoothDevice pendingEdrDevice;
    private List<BluetoothDevice> pendingEdrList = new ArrayList<>();
    private BluetoothDevice edrToDisconnect;

    /**
     * Retry tasks for BLE and SPP authentication. authCount is shared by both and counts challenge
     * sends. authData is the current random challenge and encryptedAuthData is the reply expected
     * for it; the native helpers produce both.
     */
    private AuthBtDeviceTask bleAuthTask;
    private int authCount;
    private int notifyRetryCount;
    private byte[] authData;
    private byte[] encryptedAuthData;
    /**
     * The single pending delayed failure report for a classic connect;
     * scheduleClassicFailedCallback replaces it and cancelClassicFailedCallback removes it.
     */
    private CallbackClassicBluetoothFailed classicFailedCallback;
    /**
     * Pending MTU step; startChangeMtu replaces it and stopChangeMtu cancels it.
     */
    private ChangeMtuRunnable changeMtuTask;
    /**
     * Timeout for the connect in progress, armed by startConnectTimeout and cancelled by any
     * status other than 3.
     */
    private ConnectTimeoutTask connectTimeoutTask;
    private AuthBtDeviceTask sppAuthTask;

    /**
     * The native library must be loaded and nativeInit run before startCertifying or
     * handleAuthData use the native auth helpers. DeviceReConnectManager receives this instance so
     * that its reconnect tasks drive connections through it.
     */
    public BluetoothOperationImpl(@NonNull Context context, @NonNull IBluetoothManager manager) {
        super(context);
        bluetoothManager = CommonUtil.checkNotNull(manager);
        loadLibrariesOnce(null);
        nativeInit();
        VoiceManager.getInstance().setOnSpeexHandlerListener(speexListener);
        deviceAddrManager = DeviceAddrManager.getInstance();
        reConnectManager = DeviceReConnectManager.getInstance(this);
        deviceStatusManager = DeviceStatusManager.getInstance();
    }

    @Override
    protected void finalize() {
        if (isScanning()) {
            JL_Log.w(TAG, "-finalize- stopBLEScan: ");
            stopBLEScan();
            stopDeviceScan();
        }
        CommonUtil.getMainHandler().removeCallbacksAndMessages(null);
        super.finalize();
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    /**
     * Returns true when a reconnection path was taken. With a connected device in mandatory
     * upgrade or low power, nothing more is done. If the cached classic device is
     * profile-connected, status 4 is reported again; otherwise its classic profiles are connected.
     * Without a connected device, the reconnect manager's fast-connect task runs when a BLE
     * address is cached. False means there was nothing to reconnect.
     */
    @Override
    public boolean fastConnect() {
        if (connectedDevice != null) {
            DeviceStatus deviceStatus = deviceStatusManager.getDeviceStatus(connectedDevice);
            JL_Log.i(TAG, "---fastConnect--- ConnectedDevice : " + BluetoothUtil.printBtDeviceInfo(connectedDevice) + " , deviceStatus : " + deviceStatus);
            if (deviceStatusManager.isMandatoryUpgrade(connectedDevice) ||
                    deviceStatusManager.isEnterLowPowerMode(connectedDevice)) {
                return true;
            }
            BluetoothDevice edrDevice = getCacheEdrDevice(connectedDevice);
            if (edrDevice != null && isConnectedByProfile(edrDevice) == BluetoothProfile.STATE_CONNECTED) {
                notifyConnectionStatus(connectedDevice, 4);
                return true;
            }
            JL_Log.i(TAG, "---fastConnect--- startConnectByBreProfiles : " + BluetoothUtil.printBtDeviceInfo(edrDevice));
            startConnectByBreProfiles(edrDevice);
            return true;
        }

        String bleMac = deviceAddrManager.getCacheBleDeviceAddr();
        JL_Log.i(TAG, "---fastConnect--- cacheDeviceAddr : " + bleMac);
        if (!TextUtils.isEmpty(bleMac)) {
            reConnectManager.fastConnectTask();
            return true;
        }
        return false;
    }

    /**
     * Runs only when nothing is connected. Splits system-connected devices into BLE devices with a
     * history record, BLE devices without one, and recorded classic devices translated to their
     * mapped BLE device. Recorded ones are queued as bound-reconnect tasks before unrecorded ones,
     * then reconnection starts.
     */
    @Override
    public void checkBleIsConnected() {
        JL_Log.i(TAG, "-checkBleIsConnected--");
        if (null != connectedDevice) {
            return;
        }
        List<BluetoothDevice> systemConnectedDeviceList = BluetoothUtil.getSystemConnectedBtDeviceList();
        JL_Log.i(TAG, "-checkBleIsConnected-- systemConnectedDeviceList size : " + (systemConnectedDeviceList == null ? 0 : systemConnectedDeviceList.size()));
        if (null == systemConnectedDeviceList || systemConnectedDeviceList.size() <= 0) {
            return;
        }
        List<BluetoothDevice> connectedBleDeviceList = new ArrayList<>();
        List<BluetoothDevice> connectedMappedBleDeviceList = new ArrayList<>();
        for (BluetoothDevice systemDevice : systemConnectedDeviceList) {
            if (null == systemDevice) continue;
            BluetoothDevice historyDevice = BluetoothUtil.findDeviceFromHistoryList(systemDevice);
            JL_Log.i(TAG, "==checkBleIsConnected== historyDevice : " + ((null == historyDevice) ? "null" : historyDevice.getName()));
            if (BluetoothUtil.isBleDevice(systemDevice)) {
                if (null != historyDevice) {
                    connectedMappedBleDeviceList.add(systemDevice);
                } else {
                    connectedBleDeviceList.add(systemDevice);
                }
            } else {
                if (null != historyDevice) {
                    // The classic address maps to a BLE address through DeviceAddrManager. The
                    // result is used only when it resolves to a BLE device while BLE priority is
                    // in force.
                    BluetoothDevice bleDevice = getRemoteDevice(deviceAddrManager.getDeviceAddr(historyDevice.getAddress()));
                    JL_Log.i(TAG, "==checkBleIsConnected== cache BleDevice : " + BluetoothUtil.printBtDeviceInfo(bleDevice) + " ,isUseBle : " + isUseBle());
                    if (null != bleDevice && BluetoothUtil.isBleDevice(bleDevice) && isUseBle()) {
                        connectedMappedBleDeviceList.add(bleDevice);
                    }
                }
            }
        }

        if (connectedMappedBleDeviceList.size() > 0) {
            for (BluetoothDevice bleDevice : connectedMappedBleDeviceList) {
                reConnectManager.addBoundDeviceTask(bleDevice);
            }
        }
        if (connectedBleDeviceList.size() > 0) {
            for (BluetoothDevice bleDevice : connectedBleDeviceList) {
                reConnectManager.addBoundDeviceTask(bleDevice);
            }

        }
        reConnectManager.tryToStartBleBondDeviceRecConnect(false);
    }

    /**
     * With a connected device that is not upgrading or in low power, its classic profiles are
     * reconnected if they are down. With none and nothing connecting, already connected system
     * devices are queued first. fastConnect is tried only if that leaves the reconnect manager
     * with nothing to reconnect.
     */
    @Override
    public void synchronizationBtDeviceStatus() {
        JL_Log.i(TAG, "-synchronizationBtDeviceStatus--");
        if (null != connectedDevice) {
            DeviceStatus deviceStatus = deviceStatusManager.getDeviceStatus(connectedDevice);
            JL_Log.i(TAG, "-synchronizationBtDeviceStatus-- mConnectedDevice :" + BluetoothUtil.printBtDeviceInfo(connectedDevice) + " ,deviceStatus : " + deviceStatus);
            if (deviceStatusManager.isMandatoryUpgrade(connectedDevice) ||
                    deviceStatusManager.isEnterLowPowerMode(connectedDevice)) {
                return;
            }
            BluetoothDevice edrDevice = getCacheEdrDevice(connectedDevice);
            int status = isConnectedByProfile(edrDevice);
            JL_Log.i(TAG, "-synchronizationBtDeviceStatus-- mEdrDevice : " + edrDevice + ", isConnectedByProfile : " + status);
            if (null != edrDevice && !BluetoothUtil.isBleDevice(edrDevice) && BluetoothProfile.STATE_DISCONNECTED == status) {
                JL_Log.i(TAG, "-synchronizationBtDeviceStatus-- startConnectByBreProfiles ");
                startConnectByBreProfiles(edrDevice);
            }
        } else {
            boolean isConnecting = isConnecting();
            JL_Log.i(TAG, "-synchronizationBtDeviceStatus-- isConnecting : " + isConnecting);
            if (isConnecting) {
                return;
            }

            checkBleIsConnected();
            JL_Log.i(TAG, "-synchronizationBtDeviceStatus-- isNeedReconnect : " + reConnectManager.isNeedReconnect());
            if (reConnectManager.isNeedReconnect()) {
                return;
            }
            fastConnect();
        }
    }

    /**
     * Removal needs a cached record whose BLE address also has a mapped classic address; anything
     * else fails at once with error 4113 through the callback. A connected device of the pair is
     * disconnected before unpairing starts. The callback is answered later from
     * checkRemoveHistoryTask or onError.
     */
    @Override
    public void removeHistoryDevice(HistoryBluetoothDevice historyBtDevice, IActionCallback<HistoryBluetoothDevice> callback) {
        if (null != historyBtDevice) {
            List<HistoryBluetoothDevice> cacheList = deviceAddrManager.getCacheBleDeviceList();
            int index = deviceAddrManager.isContains(cacheList, historyBtDevice.getAddress());
            if (index >= 0) {
                String bleAddr = historyBtDevice.getAddress();
                String edrAddr = deviceAddrManager.getDeviceAddr(bleAddr);
                if (!TextUtils.isEmpty(bleAddr) && !TextUtils.isEmpty(edrAddr)) {
                    BluetoothDevice historyDevice = getRemoteDevice(bleAddr);
                    BluetoothDevice mappedDevice = getRemoteDevice(edrAddr);
                    if (BluetoothUtil.deviceEquals(historyDevice, connectedDevice) || BluetoothUtil.deviceEquals(mappedDevice, connectedDevice)) {
                        disconnectAll(connectedDevice);
                    }
                    removeHistoryTask = new RemoveHistoryDeviceTask(historyBtDevice, historyDevice, mappedDevice, callback);
                    JL_Log.i(TAG, "-removeHistoryDevice- mRemoveHistoryDeviceTask : " + removeHistoryTask.toString());
                    checkRemoveHistoryTask();
                    return;
                }
            }
        }
        // An earlier removal task is dropped on this failure path as well.
        removeHistoryTask = null;
        if (null != callback) {
            callback.onError(new BaseError(1, 4113, "removeHistoryDevice failed."));
        }
    }

    /**
     * Entry point for a connect request. With Bluetooth off, status 2 is reported. A repeat
     * request for the device already connecting reports 3 again and restarts the 60 s timeout
     * instead of starting a second attempt. Otherwise, under the lock, a connection to another
     * device is dropped first. The device is then marked connecting, status 3 is reported, the
     * timeout is armed and the link is opened.
     */
    @Override
    public void connectBtDevice(BluetoothDevice device) {
        JL_Log.i(TAG, "-connectBtDevice-- device : " + BluetoothUtil.printBtDeviceInfo(device));
        if (device == null) {
            JL_Log.w(TAG, "-connectBtDevice- device is null");
            return;
        }
        if (!isBluetoothEnabled()) {
            JL_Log.w(TAG, "-connectBtDevice- isBluetoothEnabled : false.");
            notifyConnectionStatus(device, 2);
            return;
        }
        if (isScanning()) {
            JL_Log.w(TAG, "-connectBtDevice- stopBLEScan: ");
            stopBLEScan();
            stopDeviceScan();
        }

        if (BluetoothUtil.deviceEquals(getConnectingDevice(), device)) {
            JL_Log.w(TAG, "-connectBtDevice- Connecting");
            notifyConnectionStatus(device, 3);
            startConnectTimeout(device);
            return;
        }

        synchronized (this) {
            if (connectedDevice != null) {
                // Asking again for the connected device reports status 4 again. Unless the device
                // is upgrading or in low power, this also brings its classic profiles back up when
                // they are down.
                if (BluetoothUtil.deviceEquals(connectedDevice, device)) {
                    JL_Log.w(TAG, "-connectBtDevice- device is connected.");
                    if (BluetoothUtil.isBleDevice(mConnectingDevice)) {
                        onBleConnection(device, 4);
                    } else {
                        onSppStatus(device, 4);
                    }

                    DeviceStatus deviceStatus = deviceStatusManager.getDeviceStatus(connectedDevice);
                    JL_Log.i(TAG, "-connectBtDevice-- mConnectedDevice :" + BluetoothUtil.printBtDeviceInfo(connectedDevice) + " ,deviceStatus : " + deviceStatus);
                    if (!deviceStatusManager.isMandatoryUpgrade(connectedDevice) &&
                            !deviceStatusManager.isEnterLowPowerMode(connectedDevice)) {
                        BluetoothDevice edrDevice = getCacheEdrDevice(connectedDevice);
                        int status = isConnectedByProfile(edrDevice);
                        JL_Log.i(TAG, "-connectBtDevice-- mEdrDevice : " + edrDevice + ", isConnectedByProfile : " + status);
                        if (null != edrDevice && !BluetoothUtil.isBleDevice(edrDevice) && BluetoothProfile.STATE_DISCONNECTED == status) {
                            JL_Log.i(TAG, "-connectBtDevice-- startConnectByBreProfiles ");
                            startConnectByBreProfiles(edrDevice);
                        }
                    }
                    return;
                } else {
                    JL_Log.w(TAG, "-connectBtDevice- disconnect current device");
                    // The old device is kept so that onSppStatus and onBleConnection ignore its
                    // coming disconnect status.
                    previousConnectedDevice = connectedDevice;
                    disconnectAll(previousConnectedDevice);
                    setConnectedDevice(null);
                }
            }
            setConnectingDevice(device);
            notifyConnectionStatus(device, 3);
            startConnectTimeout(device);
            // Only DEVICE_TYPE_LE takes the BLE path; dual-mode, classic and unknown types all
            // fall to the SPP path.
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                JL_Log.w(TAG, "-connect- connectBLEDevice");
                connectBLEDevice(device);
            } else {
                JL_Log.w(TAG, "-connect- startConnectByBreProfiles");
                connectSPPDevice(device);
            }
        }
    }

    @Override
    public void disconnectBtDevice(BluetoothDevice device) {
        JL_Log.i(TAG, "-disconnectBtDevice-- device : " + ((null == device) ? "null" : device.getName()));
        if (device == null) {
            JL_Log.w(TAG, "----disconnectBtDevice--- device not allow null object.....................");
            return;
        }
        synchronized (this) {
            int type = device.getType();
            // BLE-only devices are disconnected over BLE. For a dual-mode or classic device, which
            // connectBtDevice connects over SPP, the SPP link and its mapped BLE link are both
            // dropped.
            if (type == BluetoothDevice.DEVICE_TYPE_LE) { //设备类型是单BLE
                disconnectBLEDevice(device);
            } else {
                disconnectSPPDevice(device);
                // The mapped BLE device is looked up from the classic address and is dropped only
                // while its BLE link is connected.
                BluetoothDevice bleDevice = getRemoteDevice(deviceAddrManager.getDeviceAddr(device.getAddress()));
                if (null != bleDevice && isConnectedBLEDevice(bleDevice)) {
                    disconnectBLEDevice(bleDevice);
                }
            }
        }
    }

    /**
     * Sends the challenge half of authentication. A new random challenge and its expected
     * encrypted reply are generated only when authData is null, so AuthBtDeviceTask retries resend
     * the same challenge and the expected reply stays valid. BLE devices get it on the write
     * characteristic and others over SPP, where a failed write maps to 12294. Zero means sent.
     */
    @Override
    public int startCertifying(BluetoothDevice device){
        if (authData == null) {
            authData = getRandomAuthData();
            encryptedAuthData = getEncryptedAuthData(authData);
        }
        JL_Log.w(TAG, "-startCertifying- authData : " + CHexConver.byte2HexStr(authData, authData.length));
        int ret;
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            ret = writeDataToBLEDevice(device, BluetoothConstant.UUID_SERVICE, BluetoothConstant.UUID_WRITE, authData);
        } else {
            boolean isSuccess = writeDataToSppDevice(device, authData);
            ret = isSuccess ? 0 : 12294;
        }
        JL_Log.w(TAG, "-startCertifying- ret : " + ret);
        return ret;
    }

    /**
     * A device counts as authenticated once handleAuthData has received its success token;
     * startAuthBtDevice and startSppAuthBtDevice reset the flag.
     */
    @Override
    public boolean checkDeviceIsCertify(BluetoothDevice device){
        return deviceStatusManager.isAuthBtDevice(device);
    }

    /**
     * Continues connectEdrDevice after pairing or an SDP UUID fetch. It acts once, only for the
     * recorded needConnectEdrDevice, and clears the request first. A disconnected device gets its
     * profiles connected, with a failure reported 5000 ms later unless a profile event cancels it.
     * An already connected device gets an SPP link only under SPP priority with nothing connected
     * yet.
     */
    @Override
    protected void onDeviceUuidsDiscovery(BluetoothDevice device, ParcelUuid[] uuids) {
        super.onDeviceUuidsDiscovery(device, uuids);
        JL_Log.i(TAG, "-onDeviceUuidsDiscovery- isRequestUuid : " + isRequestUuid + ", device : [" + ((device == null) ? "" : device.getName()) + "]");
        if (isRequestUuid && null != needConnectEdrDevice && BluetoothUtil.deviceEquals(needConnectEdrDevice, device)) {
            isRequestUuid = false;
            needConnectEdrDevice = null;
            int result = isConnectedByProfile(device);
            JL_Log.i(TAG, "check device is connected ? result : " + result);
            switch (result) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    boolean isSuccess = connectByProfiles(device);
                    if (!isSuccess) {
                        JL_Log.i(TAG, "-onDeviceUuidsDiscovery- connectByProfiles failed");
                        scheduleClassicFailedCallback(device);
                    }
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    if (isUseBle()) break;
                    if (connectedDevice != null) break;
                    JL_Log.i(TAG, "-onDeviceUuidsDiscovery-  connectSPPDevice");
                    connectSPPDevice(device);
                    break;
                default:
                    JL_Log.i(TAG, "-onDeviceUuidsDiscovery- don't handler.");
                    break;
            }
        }
    }

    /**
     * Events for the device returned by getLastDevice are swallowed, and that device is forgotten
     * once A2DP is down and HFP is not connected. Other events cancel a pending classic failure
     * report. Events from edrToDisconnect advance the disconnect queue. All others may trigger
     * another profile connect and are then passed to notifyDeviceStatus.
     */
    @Override
    protected void onA2dpStatus(BluetoothDevice device, int newState) {
        if (getLastDevice() != null && BluetoothUtil.deviceEquals(getLastDevice(), device)) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && isConnectedByHfp(device) != BluetoothProfile.STATE_CONNECTED) {
                setLastDevice(null);
            }
            JL_Log.i(TAG, "-onA2dpStatus- getLastDevice : " + getLastDevice());
            return;
        }
        super.onA2dpStatus(device, newState);
        cancelClassicFailedCallback(device);
        JL_Log.i(TAG, "==========onA2dpStatus========= device : " + BluetoothUtil.printBtDeviceInfo(device) + " ,status : " + newState);
        if (BluetoothUtil.deviceEquals(edrToDisconnect, device)) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                tryToDisconnectEdr();
            }
            JL_Log.i(TAG, "-onA2dpStatus- tryToDisconnectEdr : " + ((null == edrToDisconnect) ? "null" : edrToDisconnect.getName()));
            return;
        }
        // When one profile connects, connectByProfiles is called again for the device.
        // isConnectCandidate limits this to devices that are the connect target, match the
        // connected device, or have a history record.
        if (newState == BluetoothProfile.STATE_CONNECTED && isConnectCandidate(device)) {
            connectByProfiles(device);
        }
        notifyDeviceStatus(device, newState);
    }

    /**
     * HFP mirror of onA2dpStatus. Last-device events are swallowed until HFP is down and A2DP is
     * not connected, and the same cancel, queue and candidate steps follow.
     */
    @Override
    protected void onHfpStatus(BluetoothDevice device, int newState) {
        if (getLastDevice() != null && BluetoothUtil.deviceEquals(getLastDevice(), device)) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && isConnectedByA2dp(device) != BluetoothProfile.STATE_CONNECTED) {
                setLastDevice(null);
            }
            JL_Log.i(TAG, "-onHfpStatus- getLastDevice : " + getLastDevice());
            return;
        }
        super.onHfpStatus(device, newState);
        cancelClassicFailedCallback(device);
        JL_Log.i(TAG, "==========onHfpStatus========= device : " + BluetoothUtil.printBtDeviceInfo(device) + " ,status : " + newState);
        if (BluetoothUtil.deviceEquals(edrToDisconnect, device)) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                tryToDisconnectEdr();
            }
            JL_Log.i(TAG, "-onHfpStatus- tryToDisconnectEdr : " + ((null == edrToDisconnect) ? "null" : edrToDisconnect.getName()));
            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED && isConnectCandidate(device)) {
            connectByProfiles(device);
        }
        notifyDeviceStatus(device, newState);
    }

    /**
     * With Bluetooth off, reconnection is reset and status 0 is reported for the connected device
     * or, if there is none, for the one connecting. With Bluetooth on under BLE priority, a BLE
     * scan starts with 5000.
     */
    @Override
    protected void onAdapterStatus(boolean bEnabled, boolean bHasBle) {
        super.onAdapterStatus(bEnabled, bHasBle);
        JL_Log.w(TAG, "---- onAdapterStatus ------- bEnabled : " + bEnabled + " ,bHasBle : " + bHasBle);
        if (!bEnabled) {
            resumeBleReconnect();
            if (connectedDevice != null) {
                notifyConnectionStatus(connectedDevice, 0);
                return;
            }
            if (null != getConnectingDevice()) {
                notifyConnectionStatus(getConnectingDevice(), 0);
            }
        } else {
            if (isUseBle()) {
                startBLEScan(5000);
            }
        }
    }

    /**
     * SPP channel status. Status 3 stops right after the superclass. Statuses 1 and 4 stop BLE
     * authentication and restart bond reconnection, and status 1 then starts SPP authentication
     * 500 ms later. Any other status is reported; a disconnect (2 or 0) of a device with no status
     * record also drops its mapped BLE link.
     */
    @Override
    protected void onSppStatus(BluetoothDevice device, int status) {
        if (null == device) {
            JL_Log.e(TAG, "-onSppStatus- device is null.");
            return;
        }
        JL_Log.i(TAG, "-onSppStatus- status : " + status);
        // A disconnect from the device that connectBtDevice just replaced is consumed once; other
        // statuses from it still go through.
        if (null != previousConnectedDevice && BluetoothUtil.deviceEquals(device, previousConnectedDevice)) {
            JL_Log.w(TAG, "return spp status is last device.");
            if (status == 0 || status == 2) {
                previousConnectedDevice = null;
                return;
            }
        }
        super.onSppStatus(device, status);

        if (3 == status) {
            JL_Log.i(TAG, "-onSppStatus- CONNECTION_CONNECTING ");
            return;
        }
        // 1: link established and still to be authenticated, 4: already connected
        if (1 != status && 4 != status) {
            if ((2 == status || 0 == status)
                    && null == deviceStatusManager.getDeviceStatus(device)) { //表正常断开或异常断开
                BluetoothDevice bleDevice = getRemoteDevice(deviceAddrManager.getDeviceAddr(device.getAddress()));
                if (bleDevice != null && isConnectedBLEDevice(bleDevice)) {
                    JL_Log.i(TAG, "disconnect ble....because spp disconnect...");
                    disconnectBLEDevice(bleDevice);
                }
            }
            notifyConnectionStatus(device, status);
        } else {
            stopAuthBtDevice();
            resumeBleReconnect();

            if (4 == status) {
                JL_Log.i(TAG, "-onSppStatus- CONNECTION_CONNECTED");
                return;
            }
            JL_Log.i(TAG, "-startSppAuthBtDevice- 000");
            startSppAuthBtDevice(device);
        }
    }

    /**
     * Before authentication, SPP bytes go to handleAuthData as SPP traffic. Afterwards they are
     * wrapped in a DataInfo of type 1 and queued on the DataHandler.
     */
    @Override
    protected void onSppDataNotification(BluetoothDevice device, byte[] data) {
        if (device == null) {
            JL_Log.e(TAG, "-onSppDataNotification- callback device is null. not allow....");
            return;
        }

        super.onSppDataNotification(device, data);
        if (data == null) {
            JL_Log.e(TAG, "-onSppDataNotification- data is null. not allow....");
            return;
        }
        if (!deviceStatusManager.isAuthBtDevice(device)) {
            handleAuthData(device, 1, data);
        } else {
            JL_Log.e(TAG, "---onSppDataNotification-- >>> recv data : " + CHexConver.byte2HexStr(data, data.length));
            DataInfo dataInfo = new DataInfo();
            dataInfo.setType(1);
            dataInfo.setRecvData(data);
            DataHandler.getInstance(bluetoothManager).addRecvData(dataInfo);
        }
    }

    /**
     * BLE link status. For a device the reconnect manager is handling, statuses 1 and 4 go on, and
     * 2 and 0 restart bond reconnection and go on only for the connected device. Anything else
     * stops here. While an SPP link whose mapped BLE address is this device is up, BLE events only
     * stop BLE authentication.
     */
    @Override
    protected void onBleConnection(BluetoothDevice device, int status) {
        if (device == null) {
            JL_Log.e(TAG, "-onBleConnection- device is null.");
            return;
        }
        if (null != previousConnectedDevice && BluetoothUtil.deviceEquals(device, previousConnectedDevice)) {
            JL_Log.w(TAG, "return ble status is last device.");
            if (status == 0 || status == 2) {
                previousConnectedDevice = null;
                return;
            }
        }
        super.onBleConnection(device, status);
        if (reConnectManager != null && reConnectManager.checkIsTaskDevice(device)) {
            JL_Log.w(TAG, "tryToStartBleBondDeviceRecConnect status : " + status);
            if (status != 1 && status != 4) {
                if (status != 2 && status != 0) {
                    return;
                }
                JL_Log.w(TAG, "tryToStartBleBondDeviceRecConnect ret : false.");
                reConnectManager.tryToStartBleBondDeviceRecConnect(false);
                if (!BluetoothUtil.deviceEquals(connectedDevice, device)) {
                    return;
                }
                JL_Log.w(TAG, "tryToStartBleBondDeviceRecConnect mConnectedDevice is device.....");
            }
        }
        JL_Log.i(TAG, "onBleConnection status : " + status + ", mConnectedDevice : " + connectedDevice + " , mConnectingDevice : " + mConnectingDevice + " , device : " + device);
        if (getConnectedSPPDevice() != null) {
            BluetoothDevice spp = getConnectedSPPDevice();
            String bleAddr = deviceAddrManager.getDeviceAddr(spp.getAddress());
            JL_Log.i(TAG, "-onBleConnection- mappedAddr : " + bleAddr + " ,device : " + device.getAddress());
            if (!TextUtils.isEmpty(bleAddr) && bleAddr.equals(device.getAddress())) {
                JL_Log.i(TAG, "-onBleConnection- connect spp, skip ble handler");
                if (status != 3) {
                    stopAuthBtDevice();
                }
                return;
            }
        }

        // MTU flags reset on every status except 3, so each new link starts its MTU step fresh.
        if (status != 3) {
            isChangeMtu = false;
            isMtuNotified = false;
        }
        switch (status) {
            case 0:
            case 2:
                // Under SPP priority, a BLE drop is reported only when no SPP link is up or
                // connecting. A BLE drop during an SPP connect therefore does not end the
                // connection.
                JL_Log.i(TAG, "Priority : " + mBluetoothOption.getPriority() + ", getConnectedSPPDevice : " + getConnectedSPPDevice() + " , getSppConnectingDevice : " + getSppConnectingDevice());
                if (isUseBle()) {
                    notifyConnectionStatus(device, status);
                    return;
                }
                if ((getConnectedSPPDevice() == null && getSppConnectingDevice() == null)) {
                    notifyConnectionStatus(device, status);
                }
                break;
            case 1:
                JL_Log.w(TAG, "-onBleConnection- CONNECTION_OK ");
                // Status 1 starts service discovery. If discovery cannot start, the connection
                // fails with error 8193.
                boolean ret = discoverBLEDeviceServices(device);
                if (!ret) {
                    JL_Log.i(TAG, "-onBleConnection- -discoverBLEDeviceServices- ret is failed.");
                    callbackConnectFailedAndReason(device, new BaseError(2, 8193, "discoverBLEDeviceServices is failed."));
                }
                break;
            case 3:
                notifyConnectionStatus(device, 3);
                break;
            case 4:
                // Status 4 restarts bond reconnection only for an already authenticated device.
                if (checkDeviceIsCertify(device)) {
                    resumeBleReconnect();
                }
                JL_Log.i(TAG, "-onBleConnection- CONNECTION_CONNECTED");
                break;
            default:
                break;
        }
    }

    /**
     * The device is accepted only if a service with UUID_SERVICE has both the write and the
     * notification characteristic; otherwise the BLE link is dropped. Enabling notification is
     * posted to the main handler with the retry count reset, and its result arrives in
     * onBleNotificationStatus.
     */
    @Override
    protected void onBleServiceDiscovery(BluetoothDevice device, int status, List<BluetoothGattService> services) {
        super.onBleServiceDiscovery(device, status, services);
        stopChangeMtu();
        boolean bServiceFound = false;
        for (BluetoothGattService bluetoothGattService : services) {
            if (bluetoothGattService.getUuid().equals(BluetoothConstant.UUID_SERVICE)) {
                BluetoothGattCharacteristic writeChara = bluetoothGattService.getCharacteristic(BluetoothConstant.UUID_WRITE);
                BluetoothGattCharacteristic notiChara = bluetoothGattService.getCharacteristic(BluetoothConstant.UUID_NOTIFICATION);
                if (writeChara != null && notiChara != null) {
                    bServiceFound = true;
                }
            }
        }

        JL_Log.i(TAG, " bServiceFoundy---" + bServiceFound);
        if (!bServiceFound) {
            JL_Log.w(TAG, "onBleServiceDiscovery ---- disconnectBLEDevice -----------");
            disconnectBLEDevice(device);
            return;
        }

        CommonUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                notifyRetryCount = 0;
                boolean ret = enableBLEDeviceNotification(device, BluetoothConstant.UUID_SERVICE, BluetoothConstant.UUID_NOTIFICATION);
                JL_Log.i(TAG, " enable notify---" + ret);
                if (!ret) {
                    disconnectBLEDevice(device);
                }
            }
        });
    }

    /**
     * Records that a data block size change arrived. If ChangeMtuRunnable's request was pending,
     * its 5000 ms timeout is removed and set-up continues. If this arrives before the runnable's
     * first run, the flag makes that run skip the request and continue.
     */
    @Override
    protected void onBleDataBlockChanged(BluetoothDevice device, int block, int status) {
        super.onBleDataBlockChanged(device, block, status);
        JL_Log.i(TAG, "-onBleDataBlockChanged- device : " + ((null == device) ? "null" : device.getName()) + ", block : " + block + ", status : " + status + " ,isChangeMtu :" + isChangeMtu);
        if (!isMtuNotified) {
            isMtuNotified = true;
        }

        if (isChangeMtu) {
            isChangeMtu = false;
            stopChangeMtu();
            JL_Log.i(TAG, "-onBleDataBlockChanged- handlerBleConnectedEvent");
            handlerBleConnectedEvent(device);
        }
    }

    @Override
    protected void onBleNotificationStatus(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, boolean bEnabled) {
        super.onBleNotificationStatus(device, serviceUUID, characteristicUUID, bEnabled);
        JL_Log.i(TAG, "-onBleNotificationStatus- serviceUuid :" + serviceUUID + ", characteristicUuid : " + characteristicUUID + " ,bEnabled : " + bEnabled);
        // notifyRetryCount counts failed enables since service discovery. At counts 0 to 4 a retry
        // is posted, the sixth failure (count 5) drops the link, and so does a retry that cannot
        // be sent; both failure paths reset the count.
        if (!bEnabled) {
            // 通知不成功把连接断开让上层重连
            CommonUtil.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (notifyRetryCount++ < 5) {
                        boolean ret = enableBLEDeviceNotification(device, BluetoothConstant.UUID_SERVICE, characteristicUUID);
                        if (!ret) {
                            JL_Log.e(TAG, "enable ble notification failed.");
                            notifyRetryCount = 0;
                            disconnectBLEDevice(device);
                        }
                    } else {
                        JL_Log.e(TAG, "retry enable ble notification times over.");
                        notifyRetryCount = 0;
                        disconnectBLEDevice(device);
                    }
                }
            });
            return;
        }

        // A successful enable on the notification characteristic starts BLE authentication. If an
        // update was awaited but this is not the reconnect device, error 255 is raised first;
        // authentication starts in both cases.
        if (BluetoothConstant.UUID_NOTIFICATION.equals(characteristicUUID)) {
            boolean isNeedOTA = reConnectManager.isWaitingForUpdate();
            boolean isCheckIsReConnectDevice = reConnectManager.checkIsReconnectDevice(device);
            JL_Log.i(TAG, "---isNeedOTA-- : " + isNeedOTA + " ,isCheckIsReConnectDevice : " + isCheckIsReConnectDevice);
            if (isNeedOTA && isCheckIsReConnectDevice) {
                startAuthBtDevice(device);
            } else {
                if (isNeedOTA) {
                    onError(new BaseError(0, 255, "cancel waiting for update progress."));
                }
                startAuthBtDevice(device);
            }
        }
    }

    /**
     * Only notification-characteristic data is handled. Such data stops the BLE auth retry timer
     * and resets reconnection. It is dropped while the matching device has SPP connected or
     * connecting. For unauthenticated devices it feeds handleAuthData as BLE traffic; for
     * authenticated ones it is queued as DataInfo type 1.
     */
    @Override
    public void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        if (device == null) {
            JL_Log.e(TAG, "-onBleDataNotification- callback device is null. not allow....");
            return;
        }
        super.onBleDataNotification(device, serviceUuid, characteristicUuid, data);
        if (data == null) {
            JL_Log.e(TAG, "-onBleDataNotification- data is null. not allow....");
            return;
        }

        if (BluetoothConstant.UUID_NOTIFICATION.equals(characteristicUuid)) {
            resumeBleReconnect();
            stopAuthBtDevice();
            JL_Log.d(TAG, " UUID_NOTIFICATION :::: recv data : " + CHexConver.byte2HexStr(data, data.length));
            BluetoothDevice sppDevice = getConnectedSPPDevice();
            if (sppDevice != null && BluetoothUtil.isMatchDevice(sppDevice, device)) {
                JL_Log.w(TAG, "device spp is connected. skip ble data.");
                return;
            }
            BluetoothDevice sppConnectingDevice = getSppConnectingDevice();
            if (sppConnectingDevice != null && BluetoothUtil.isMatchDevice(sppConnectingDevice, device)) {
                JL_Log.w(TAG, "device spp is connecting. skip ble data.");
                return;
            }
            if (!deviceStatusManager.isAuthBtDevice(device)) {
                handleAuthData(device, 0, data);
            } else {
                JL_Log.w(TAG, "-onBleDataNotification- addRecvData data : ");
                DataInfo dataInfo = new DataInfo();
                dataInfo.setType(1);
                dataInfo.setRecvData(data);
                DataHandler.getInstance(bluetoothManager).addRecvData(dataInfo);
            }
        }
    }

    /**
     * Only logs diagnostics for BLE devices on status 1; the superclass does the rest.
     */
    @Override
    protected void onBtDeviceConnectStatus(BluetoothDevice device, int status) {
        super.onBtDeviceConnectStatus(device, status);
        if (status == 1) {
            if (device == null) {
                return;
            }
            if (BluetoothUtil.isBleDevice(device)) {
                JL_Log.i(TAG, "-onBtDeviceConnectStatus- device : " + BluetoothUtil.printBtDeviceInfo(device) +
                        " , mConnectedDevice : " + BluetoothUtil.printBtDeviceInfo(connectedDevice) + " , isConnecting : " + isConnecting()
                        + " ,Connected Ble Device : " + getConnectedBLEDevice() + " . Connected Spp Device : " + getConnectedSPPDevice());
            }
        }
    }

    /**
     * Acts only on BOND_NONE. An unbond that finishes an unpair or a history-removal step ends
     * here, and one for the device being connected fails it with 8198. For a device with a history
     * record, the records are resynced and the pair's other half is dropped: the mapped BLE link
     * when a classic device unbonds under SPP priority, the mapped classic profiles when a BLE
     * device unbonds under BLE priority.
     */
    @Override
    protected void onBondStatus(BluetoothDevice device, int bondStatus) {
        super.onBondStatus(device, bondStatus);
        if (bondStatus == BluetoothDevice.BOND_NONE && device != null) {
            if (checkUnPairFinished(device)) {
                JL_Log.i(TAG, "-onBondStatus- device [ " + BluetoothUtil.printBtDeviceInfo(device) + " ] is Task Device.");
                return;
            }
            if (getConnectingDevice() != null && BluetoothUtil.isMatchDevice(getConnectingDevice(), device)) {
                JL_Log.i(TAG, "-onBondStatus- connecting failed..... callback onConnectFailed ....");
                callbackConnectFailedAndReason(device, new BaseError(2, 8198, "bound device failed,"));
            }
            BluetoothDevice mapDevice = BluetoothUtil.findDeviceFromHistoryList(device);
            JL_Log.i(TAG, "-onBondStatus- device : " + BluetoothUtil.printBtDeviceInfo(device) + " ,mMathDevice : " + BluetoothUtil.printBtDeviceInfo(mapDevice) + " ,isUseBle : " + isUseBle());
            if (null != mapDevice) {
                syncHistoryBtDeviceRecord();
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) { //经典蓝牙设备相应的后配对的BLE也要配对断开
                    if (!isUseBle()) {
                        String bleAddr = deviceAddrManager.getDeviceAddr(device.getAddress());
                        JL_Log.i(TAG, "-onBondStatus- mBleAddr : " + bleAddr);
                        if (!TextUtils.isEmpty(bleAddr)) {
                            BluetoothDevice bleDevice = getRemoteDevice(bleAddr);
                            if (null != bleDevice && isConnectedBLEDevice(bleDevice)) {
                                JL_Log.i(TAG, "-onBondStatus- disconnectBLEDevice");
                                disconnectBLEDevice(bleDevice);
                            }
                        }
                    }
                } else if (BluetoothUtil.isBleDevice(device)) {
                    if (isUseBle()) {
                        String edrAddr = deviceAddrManager.getDeviceAddr(device.getAddress());
                        JL_Log.i(TAG, "-onBondStatus- mEdrAddr : " + edrAddr);
                        if (!TextUtils.isEmpty(edrAddr)) {
                            BluetoothDevice edrDevice = getRemoteDevice(edrAddr);
                            if (null != edrDevice && isConnectedByProfile(edrDevice) == BluetoothProfile.STATE_CONNECTED) {
                                JL_Log.i(TAG, "-onBondStatus- disconnectByProfiles");
                                disconnectByProfiles(edrDevice);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onError(BaseError error) {
        super.onError(error);
        if (error == null) {
            return;
        }

        // Subcodes 4102 and 12291 carry a device address as their message. For the history-removal
        // task's devices, 4102 still deletes the record, reports success and disconnects a
        // connected pair device; 12291 reports the error with its message replaced. The task ends
        // either way, and a matching unpair marker is also cleared.
        int subCode = error.getSubCode();
        if (subCode == 4102 || subCode == 12291) {
            String bleAddr = error.getMessage();
            if (!TextUtils.isEmpty(bleAddr)) {
                if (removeHistoryTask != null) {
                    BluetoothDevice historyDevice = removeHistoryTask.getHistoryDevice();
                    BluetoothDevice mappedDevice = removeHistoryTask.getMappedDevice();
                    if ((historyDevice != null && bleAddr.equals(historyDevice.getAddress())) ||
                            (mappedDevice != null) && bleAddr.equals(mappedDevice.getAddress())) {
                        if (subCode == 4102) {
                            HistoryBluetoothDevice historyBluetoothDevice = removeHistoryTask.getHistoryBluetoothDevice();
                            if (null != historyBluetoothDevice) {
                                List<HistoryBluetoothDevice> arrayList = new ArrayList<>();
                                arrayList.add(historyBluetoothDevice);
                                removeHistoryRecord(arrayList);
                            }
                            JL_Log.i(TAG, "-onError- Un-Pair Bluetooth Device failed. But the record is still deleted.");
                            IActionCallback<HistoryBluetoothDevice> callback = removeHistoryTask.getCallback();
                            if (null != callback) {
                                callback.onSuccess(historyBluetoothDevice);
                            }
                            if (BluetoothUtil.deviceEquals(historyDevice, connectedDevice) || BluetoothUtil.deviceEquals(mappedDevice, connectedDevice)) {
                                disconnectAll(connectedDevice);
                            }
                        } else {
                            IActionCallback<HistoryBluetoothDevice> callback = removeHistoryTask.getCallback();
                            if (null != callback) {
                                error.setMessage("pairing callback timeout.");
                                callback.onError(error);
                            }
                        }
                        removeHistoryTask = null;
                    }
                }

                if (unPairBleDevice != null && bleAddr.equals(unPairBleDevice.getAddress())) {
                    JL_Log.i(TAG, "-onError- mUnPairBleDevice un-pair failed.");
                    unPairBleDevice = null;
                }

                if (unPairEdrDevice != null && bleAddr.equals(unPairEdrDevice.getAddress())) {
                    JL_Log.i(TAG, "-onError- mUnPairEdrDevice un-pair failed.");
                    unPairEdrDevice = null;
                }
            }
        }
    }

    /**
     * Connects the profiles of the classic device cached for the given one. A missing or BLE
     * cached device raises 8196, and a null argument raises 8198. An unpaired device is paired
     * first, and a failed pair request is dispatched as disconnected. A paired device with no
     * UUIDs is sent to SDP; otherwise it is connected at once. An already connected device is
     * dispatched as connected.
     */
    @Override
    public void connectEdrDevice(BluetoothDevice device) {
        if (isScanning()) {
            JL_Log.w(TAG, "-stopBLEScan- stopBLEScan: ");
            stopBLEScan();
            stopDeviceScan();
        }
        if (device != null) {
            BluetoothDevice bluetoothDevice = getCacheEdrDevice(device);
            if (null == bluetoothDevice || BluetoothUtil.isBleDevice(bluetoothDevice)) {
                JL_Log.e(TAG, "-connectEdrDevice- no cache classic bluetooth");
                onError(new BaseError(2, 8196, ErrorCode.code2Msg(2, 8196)));
                return;
            }

            int result = isConnectedByProfile(bluetoothDevice);
            JL_Log.w(TAG, "-connectEdrDevice- isConnectedByProfile ret : " + result);
            switch (result) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    boolean isPaired = isPaired(bluetoothDevice);
                    JL_Log.i(TAG, "-connectEdrDevice- isPaired  : " + isPaired);
                    if (!isPaired) {
                        isRequestUuid = tryToPair(bluetoothDevice);
                        JL_Log.i(TAG, "-connectEdrDevice- createBound  : " + isRequestUuid);
                        if (!isRequestUuid) {
                            needConnectEdrDevice = null;
                            dispatchClassicStatus(bluetoothDevice, BluetoothProfile.STATE_DISCONNECTED);
                        } else {
                            // The pairing result comes back through onDeviceUuidsDiscovery, which
                            // connects the profiles once it matches this device.
                            needConnectEdrDevice = bluetoothDevice;
                        }
                    } else {
                        if (bluetoothDevice.getUuids() == null) {
                            JL_Log.i(TAG, "-connectEdrDevice- uuid is null.");
                            isRequestUuid = true;
                            needConnectEdrDevice = bluetoothDevice;
                            bluetoothDevice.fetchUuidsWithSdp();
                            return;
                        }
                        isRequestUuid = false;
                        boolean connectStatus = connectByProfiles(bluetoothDevice);
                        if (!connectStatus) {
                            JL_Log.i(TAG, "-connectEdrDevice- connectByProfiles is failed.");
                            scheduleClassicFailedCallback(bluetoothDevice);
                        }
                        // When neither HFP nor A2DP is known for the device, a UUID fetch is also
                        // started so that onDeviceUuidsDiscovery can try again once they are
                        // known.
                        if (!deviceHasHfp(bluetoothDevice) && !deviceHasA2dp(bluetoothDevice)) {
                            isRequestUuid = true;
                            needConnectEdrDevice = bluetoothDevice;
                            bluetoothDevice.fetchUuidsWithSdp();
                        }
                    }
                    return;
                case BluetoothProfile.STATE_CONNECTED:
                    dispatchClassicStatus(bluetoothDevice, BluetoothProfile.STATE_CONNECTED);
                    break;
                default:
                    JL_Log.i(TAG, "-connectEdrDevice- this case not handler.");
                    break;
            }
        } else {
            JL_Log.e(TAG, "-connectEdrDevice- device is null");
            onError(new BaseError(2, 8198, ErrorCode.code2Msg(2, 8198)));
        }
    }

    /**
     * Goes through startConnectEdrDevice, which first drops other connected classic devices.
     */
    @Override
    public void startConnectByBreProfiles(BluetoothDevice edrDevice) {
        JL_Log.w(TAG, "-startConnectByBreProfiles- edrDevice : " + ((null == edrDevice) ? "null" : edrDevice.getName()));
        startConnectEdrDevice(edrDevice);
    }

    /**
     * Drops history records when neither their BLE address nor their mapped classic address
     * appears among the bonded devices. Example: a record A mapped to B is kept while B is still
     * bonded, and deleted when neither A nor B is. Nothing happens with Bluetooth off or when
     * either list is null.
     */
    @Override
    public void syncHistoryBtDeviceRecord() {
        if (!isBluetoothEnabled()) {
            JL_Log.i(TAG, "-syncHistoryBtDeviceRecord- bluetooth close.");
            return;
        }
        List<BluetoothDevice> bondDeviceList = getPairedDevices();
        List<HistoryBluetoothDevice> historyBluetoothDeviceList = deviceAddrManager.getCacheBleDeviceList();
        JL_Log.i(TAG, "-syncHistoryBtDeviceRecord- bound list size : " + (bondDeviceList == null ? 0 : bondDeviceList.size()) + ",history list size : " + (historyBluetoothDeviceList != null ? historyBluetoothDeviceList.size() : 0));
        if (null == bondDeviceList || null == historyBluetoothDeviceList) {
            return;
        }
        HistoryBluetoothDevice deleteDevice;
        List<HistoryBluetoothDevice> deleteList = new ArrayList<>();
        for (HistoryBluetoothDevice historyBluetoothDevice : historyBluetoothDeviceList) {
            if (historyBluetoothDevice == null) continue;
            deleteDevice = historyBluetoothDevice;
            String bleAddr = historyBluetoothDevice.getAddress();
            String edrAddr = deviceAddrManager.getDeviceAddr(bleAddr);
            JL_Log.i(TAG, "-syncHistoryBtDeviceRecord- historyBluetoothDevice : " + historyBluetoothDevice + " ,mMappedAddr ： " + edrAddr);
            for (BluetoothDevice bluetoothDevice : bondDeviceList) {
                if (bluetoothDevice == null) continue;
                JL_Log.i(TAG, "-syncHistoryBtDeviceRecord- bondDevice : " + bluetoothDevice);
                String address = bluetoothDevice.getAddress();
                if (address.equals(bleAddr) || address.equals(edrAddr)) {
                    deleteDevice = null;
                    break;
                }
            }
            if (null != deleteDevice) {
                JL_Log.i(TAG, "-syncHistoryBtDeviceRecord- mDeleteDevice : " + deleteDevice);
                deleteList.add(deleteDevice);
            }
        }
        removeHistoryRecord(deleteList);
    }

    /**
     * Connecting means a connect target is set, or the BLE or SPP layer reports a connect in
     * progress.
     */
    @Override
    public boolean isConnecting() {
        return null != mConnectingDevice || isBleConnecting() || isSppConnecting();
    }

    /**
     * Turns classic profile events into connection results. On connect, a pending pair or UUID
     * request for the device ends. Status 1 is reported once both A2DP and HFP are up for the
     * connected device and its type fits the priority. On disconnect with both profiles down, the
     * connection fails if the device is being connected, or matches the connected device outside
     * low power and mandatory upgrade.
     */
    private void notifyDeviceStatus(BluetoothDevice device, int state) {
        JL_Log.i(TAG, "-notifyDeviceStatus- device : " + BluetoothUtil.printBtDeviceInfo(device) + "\n, status : " + state
                + ", isConnecting : " + isConnecting() + ", mConnectedDevice : " + BluetoothUtil.printBtDeviceInfo(connectedDevice)
                + ", mNeedConnectEdrDevice : " + needConnectEdrDevice + ", isRequestUuid : " + isRequestUuid + "\n, deviceStatus : " + deviceStatusManager.getDeviceStatus(connectedDevice));
        if (state == BluetoothProfile.STATE_CONNECTED) {
            if (null != needConnectEdrDevice && BluetoothUtil.deviceEquals(needConnectEdrDevice, device)) {
                isRequestUuid = false;
                needConnectEdrDevice = null;
            }

            if (connectedDevice != null && BluetoothUtil.isMatchDevice(connectedDevice, device)) {
                boolean isConnectA2dp = (isConnectedByA2dp(device) == BluetoothProfile.STATE_CONNECTED);
                boolean isConnectHfp = (isConnectedByHfp(device) == BluetoothProfile.STATE_CONNECTED);
                JL_Log.i(TAG, "-notifyDeviceStatus- isConnectA2dp : " + isConnectA2dp + " ,isConnectHfp : " + isConnectHfp);
                if (isConnectA2dp && isConnectHfp && ((isUseBle() && BluetoothUtil.isBleDevice(connectedDevice)) || (!isUseBle() && !BluetoothUtil.isBleDevice(connectedDevice)))) {
                    notifyConnectionStatus(connectedDevice, 1);
                }
            }

            checkNeedReConnection(device, state);
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            if (needConnectEdrDevice != null && BluetoothUtil.deviceEquals(needConnectEdrDevice, device)) {
                isRequestUuid = false;
                needConnectEdrDevice = null;
            }
            int deviceA2dpStatus = isConnectedByA2dp(device);
            int deviceHfpStatus = isConnectedByHfp(device);
            JL_Log.i(TAG, "-notifyDeviceStatus- deviceA2dpStatus : " + deviceA2dpStatus + " ,deviceHfpStatus : " + deviceHfpStatus);
            if (BluetoothProfile.STATE_DISCONNECTED == deviceA2dpStatus && BluetoothProfile.STATE_DISCONNECTED == deviceHfpStatus) {
                boolean isConnectFailed = ((null == connectedDevice) && BluetoothUtil.deviceEquals(getConnectingDevice(), device)) ||
                        (getConnectingDevice() != null && BluetoothUtil.isMatchDevice(getConnectingDevice(), device)) ||
                        (connectedDevice != null && BluetoothUtil.isMatchDevice(connectedDevice, device)
                                && !deviceStatusManager.isEnterLowPowerMode(connectedDevice) && !deviceStatusManager.isMandatoryUpgrade(connectedDevice));

                if (isConnectFailed) {
                    JL_Log.i(TAG, "-notifyDeviceStatus- onConnectFailed ....");
                    connectFailed(device);
                }
            }
        }
    }

    /**
     * Reacts only when A2DP and HFP are both connected, to line up the data channel with the
     * priority. Under BLE priority and idle, the mapped BLE device is connected in place of a
     * classic one. If the mapping does not resolve to a BLE device, it becomes the cached BLE
     * address and a fast connect runs. Under SPP priority, an SPP link to the device replaces a
     * BLE connection unless SPP is already up or no mapping exists.
     */
    private void checkNeedReConnection(BluetoothDevice device, int state) {
        if (null == device) {
            JL_Log.e(TAG, "-checkNeedReConnection- device is null.");
            return;
        }
        if (state == BluetoothProfile.STATE_CONNECTED) {
            boolean isConnectA2dp = (isConnectedByA2dp(device) == BluetoothProfile.STATE_CONNECTED);
            boolean isConnectHfp = (isConnectedByHfp(device) == BluetoothProfile.STATE_CONNECTED);
            JL_Log.i(TAG, "-checkNeedReConnection- device : " + BluetoothUtil.printBtDeviceInfo(device) + ", Priority : " + mBluetoothOption.getPriority()
                    + ", mConnectedDevice : " + BluetoothUtil.printBtDeviceInfo(connectedDevice) + ", isConnecting : " + isConnecting()
                    + " ,isConnectA2dp : " + isConnectA2dp + " ,isConnectHfp : " + isConnectHfp);
            if (!isConnectA2dp || !isConnectHfp) {
                return;
            }
            if (isUseBle()) {
                if ((connectedDevice == null && !isConnecting()) ||
                        (!isConnecting() && connectedDevice != null && !BluetoothUtil.isBleDevice(mConnectingDevice) && BluetoothUtil.isMatchDevice(connectedDevice, device))) {
                    String mappedBleAddr = deviceAddrManager.getDeviceAddr(device.getAddress());
                    JL_Log.w(TAG, "--checkNeedReConnection-- mMappedBleAddr : " + mappedBleAddr);
                    if (TextUtils.isEmpty(mappedBleAddr)) {
                        return;
                    }
                    BluetoothDevice bluetoothDevice = getRemoteDevice(mappedBleAddr);
                    JL_Log.w(TAG, "-checkNeedReConnection- mBleDevice : " + ((null == bluetoothDevice) ? "null" : bluetoothDevice.getName()));

                    if (null != bluetoothDevice && BluetoothUtil.isBleDevice(bluetoothDevice)) {
                        JL_Log.w(TAG, "-checkNeedReConnection- check need connectBtDevice ............");
                        // Connected and connecting state are cleared before connectBtDevice.
                        // Otherwise its same-device-connecting shortcut could stop the switch, or
                        // disconnectAll could tear down the classic device.
                        if (null == connectedDevice || !BluetoothUtil.isBleDevice(connectedDevice)) {
                            if (connectedDevice != null) {
                                setConnectedDevice(null);
                            }
                            setConnectingDevice(null);
                            JL_Log.w(TAG, "-checkNeedReConnection- connectBtDevice ............");
                            connectBtDevice(bluetoothDevice);
                        }
                    } else {
                        deviceAddrManager.removeCacheBluetoothDeviceAddr();
                        deviceAddrManager.saveBleAddress(mappedBleAddr);
                        reConnectManager.fastConnectTask();
                    }
                }
            } else {
                if ((connectedDevice == null && !isConnecting()) ||
                        (isConnecting() && connectedDevice != null && BluetoothUtil.isBleDevice(mConnectingDevice) && BluetoothUtil.isMatchDevice(connectedDevice, device))) {
                    String mappedBleAddr = deviceAddrManager.getDeviceAddr(device.getAddress());
                    JL_Log.w(TAG, "---- getConnectedSPPDevice()-----------" + ((getConnectedSPPDevice())) + " ,mMappedAddr : " + mappedBleAddr);
                    if (BluetoothUtil.deviceEquals(getConnectedSPPDevice(), device) || TextUtils.isEmpty(mappedBleAddr)) {
                        return;
                    }
                    if (connectedDevice == null || BluetoothUtil.isBleDevice(connectedDevice)) {
                        if (connectedDevice != null) {
                            setConnectedDevice(null);
                        }
                        JL_Log.w(TAG, "-checkNeedReConnection- connectSPPDevice .......");
                        setConnectingDevice(device);
                        connectSPPDevice(device);
                    }
                }
            }
        }
    }

    /**
     * Every connection outcome passes here. Any status but 3 ends the attempt: connecting state,
     * unpair markers, auth tasks, the MTU task and the timeout are cleared. Statuses 1 and 4
     * persist the device addresses. Statuses 2 and 0 release the data handler, drop the status
     * records of the device, the connected device and its mapped classic device, restore a saved
     * priority and clear the connected device.
     */
    private void notifyConnectionStatus(BluetoothDevice device, int connectionStatus) {
        JL_Log.i(TAG, "-notifyConnectionStatus- device : " + BluetoothUtil.printBtDeviceInfo(device) + ", status : " + connectionStatus);
        if (connectionStatus != 3) {
            setConnectingDevice(null);
            unPairEdrDevice = null;
            unPairBleDevice = null;
            setConnectingBleDevice(null);
            setConnectingSppDevice(null);
            stopAuthBtDevice();
            stopSppAuthBtDevice();
            stopChangeMtu();
            stopConnectTimeout();

            if (1 == connectionStatus || 4 == connectionStatus) {
                JL_Log.i(TAG, "-notifyConnectionStatus- handler connected event.");
                deviceAddrManager.saveBluetoothDeviceAddr(device);
                deviceAddrManager.saveCacheBleDeviceAddr(device);
                pendingEdrDevice = null;
                edrToDisconnect = null;

            } else if (2 == connectionStatus || 0 == connectionStatus) {
                JL_Log.w(TAG, "-notifyConnectionStatus- handler disconnect event.");
                DataHandler.getInstance(bluetoothManager).release();
                deviceStatusManager.removeDeviceStatus(device);
                if (connectedDevice != null) {
                    deviceStatusManager.removeDeviceStatus(connectedDevice);
                }

                String mappedEdrAddr = deviceAddrManager.getDeviceAddr(device.getAddress());
                if (!TextUtils.isEmpty(mappedEdrAddr)) {
                    BluetoothDevice mappedEdrDevice = getRemoteDevice(mappedEdrAddr);
                    if (mappedEdrDevice != null) {
                        deviceStatusManager.removeDeviceStatus(mappedEdrDevice);
                    }
                }
                recoveryBluetoothPriority();
                pendingEdrDevice = null;
                edrToDisconnect = null;

                setConnectedDevice(null);
            }
        }
        // Statuses of pendingDisconnectDevice are kept from onConnection; its status 2 or 0 clears
        // the marker instead.
        if (!BluetoothUtil.deviceEquals(pendingDisconnectDevice, device)) {
            onConnection(device, connectionStatus);
        } else {
            if (2 == connectionStatus || 0 == connectionStatus) {
                pendingDisconnectDevice = null;
            }
        }
    }

    /**
     * Status 2 is reported before the disconnect, so connecting state and timers are already
     * cleared when the disconnect is issued.
     */
    private void connectFailed(BluetoothDevice device) {
        JL_Log.i(TAG, "-onConnectFailed- device : " + BluetoothUtil.printBtDeviceInfo(device));
        notifyConnectionStatus(device, 2);
        disconnectBtDevice(device);
    }

    /**
     * Priority 0 selects the BLE-first branches throughout the class; any other value selects the
     * classic/SPP ones.
     */
    private boolean isUseBle() {
        return mBluetoothOption.getPriority() == 0;
    }

    /**
     * Returns null unless isConnecting. Under SPP priority it falls back from the connect target
     * to the SPP device connecting, then to the connected SPP device. Under BLE priority it falls
     * back from the connect target to the BLE device connecting.
     */
    private BluetoothDevice getConnectingDevice() {
        BluetoothDevice connectingDevice = null;
        if (isConnecting()) {
            if (!isUseBle()) {
                connectingDevice = mConnectingDevice;
                if (null == connectingDevice) {
                    connectingDevice = getSppConnectingDevice();
                    if (null == connectingDevice) {
                        connectingDevice = getConnectedSPPDevice();
                    }
                }
            } else {
                connectingDevice = mConnectingDevice;
                if (null == connectingDevice) {
                    connectingDevice = getConnectingBleDevice();
                }
            }
        }
        JL_Log.i(TAG, "-getConnectingDevice- device : " + BluetoothUtil.printBtDeviceInfo(connectingDevice));
        return connectingDevice;
    }

    /**
     * Status 2 and its cleanup come before the error reaches onError.
     */
    private void callbackConnectFailedAndReason(BluetoothDevice device, BaseError error) {
        JL_Log.i(TAG, "-callbackConnectFailedAndReason- device ：" + BluetoothUtil.printBtDeviceInfo(device) + " , error : " + error);
        connectFailed(device);
        onError(error);
    }

    /**
     * Stops an active reconnect task, then restarts bond-device reconnection with true.
     */
    private void resumeBleReconnect() {
        if (reConnectManager != null) {
            if (reConnectManager.isNeedReconnect()) {
                reConnectManager.stopReconnectTask();
            }
            reConnectManager.tryToStartBleBondDeviceRecConnect(true);
        }
    }

    /**
     * Tells onBondStatus whether an unbond belongs to a pending unpair. It checks the bond state
     * again, advances the history-removal task when the device is either of its devices, and
     * clears matching unpair markers. True means the event was consumed.
     */
    private boolean checkUnPairFinished(BluetoothDevice device) {
        boolean isAlreadyUnPair = false;
        if (device != null && device.getBondState() == BluetoothDevice.BOND_NONE) {
            if (null != removeHistoryTask) {
                if (BluetoothUtil.deviceEquals(device, removeHistoryTask.getHistoryDevice())) {
                    checkRemoveHistoryTask();
                    isAlreadyUnPair = true;
                } else if (BluetoothUtil.deviceEquals(device, removeHistoryTask.getMappedDevice())) {
                    checkRemoveHistoryTask();
                    isAlreadyUnPair = true;
                }
            }

            if (BluetoothUtil.deviceEquals(device, unPairBleDevice)) {
                JL_Log.i(TAG, "-onBondStatus- mUnPairBleDevice un-pair ok.");
                unPairBleDevice = null;
                isAlreadyUnPair = true;
            }
            if (BluetoothUtil.deviceEquals(device, unPairEdrDevice)) {
                JL_Log.i(TAG, "-onBondStatus- mUnPairEdrDevice un-pair ok.");
                unPairEdrDevice = null;
                isAlreadyUnPair = true;
            }
        }
        return isAlreadyUnPair;
    }

    /**
     * Unpairs both devices of a history record one at a time and is entered again from
     * checkUnPairFinished on each unbond. The two are swapped when needed so that bleDevice holds
     * the BLE one. Example with both bonded: the first call unpairs BLE; that unbond unpairs
     * classic; the next unbond finds neither bonded, deletes the record and reports success. An
     * unpair that cannot start reports 4113 and ends the task.
     */
    private void checkRemoveHistoryTask() {
        if (null != removeHistoryTask) {
            HistoryBluetoothDevice historyBtDevice = removeHistoryTask.getHistoryBluetoothDevice();
            BluetoothDevice bleDevice = removeHistoryTask.getHistoryDevice();
            BluetoothDevice edrDevice = removeHistoryTask.getMappedDevice();
            IActionCallback<HistoryBluetoothDevice> callback = removeHistoryTask.getCallback();
            if (bleDevice != null && !BluetoothUtil.isBleDevice(bleDevice)) {
                BluetoothDevice tmp = edrDevice;
                edrDevice = bleDevice;
                bleDevice = tmp;
            }
            boolean isPairFirstDevice = isPaired(bleDevice);
            JL_Log.i(TAG, "-checkRemoveHistoryDeviceTask- isPairFirstDevice : " + isPairFirstDevice);
            if (!isPairFirstDevice) {
                boolean isPairSecondDevice = isPaired(edrDevice);
                JL_Log.i(TAG, "-checkRemoveHistoryDeviceTask- isPairSecondDevice : " + isPairSecondDevice);
                if (!isPairSecondDevice) {
                    List<HistoryBluetoothDevice> arrayList = new ArrayList<>();
                    arrayList.add(historyBtDevice);
                    removeHistoryRecord(arrayList);
                    removeHistoryTask = null;
                    if (null != callback) {
                        callback.onSuccess(historyBtDevice);
                    }
                } else {
                    boolean isAddUnPairSecondDevice = tryToUnPair(edrDevice);
                    JL_Log.i(TAG, "-checkRemoveHistoryDeviceTask- isAddUnPairSecondDevice : " + isAddUnPairSecondDevice);
                    if (!isAddUnPairSecondDevice) {
                        removeHistoryTask = null;
                        if (null != callback) {
                            callback.onError(new BaseError(1, 4113, "removeHistoryDevice failed."));
                        }
                    }
                }
            } else {
                boolean isAddUnPairFirstDevice = tryToUnPair(bleDevice);
                JL_Log.i(TAG, "-checkRemoveHistoryDeviceTask- isAddUnPairFirstDevice : " + isAddUnPairFirstDevice);
                if (!isAddUnPairFirstDevice) {
                    removeHistoryTask = null;
                    if (null != callback) {
                        callback.onError(new BaseError(1, 4113, "removeHistoryDevice failed."));
                    }
                }
            }
        }
    }

    /**
     * Removes by the records' equals and persists the list only when something was removed; null
     * or empty inputs do nothing.
     */
    private void removeHistoryRecord(List<HistoryBluetoothDevice> deleteDeviceList) {
        List<HistoryBluetoothDevice> historyBluetoothDeviceList = deviceAddrManager.getCacheBleDeviceList();
        if (historyBluetoothDeviceList != null && historyBluetoothDeviceList.size() > 0 && deleteDeviceList != null && deleteDeviceList.size() > 0) {
            boolean isDeleteRecord = historyBluetoothDeviceList.removeAll(deleteDeviceList);
            JL_Log.i(TAG, "-removeHistoryRecord- isDeleteRecord : " + isDeleteRecord);
            if (isDeleteRecord) {
                deviceAddrManager.syncHistoryBluetoothDeviceRecord(historyBluetoothDeviceList);
            }
        }
    }

    private boolean isLowPowerMode() {
        return mBluetoothOption != null && mBluetoothOption.isEnterLowPowerMode();
    }

    /**
     * Decides the next step once target info is known. Low power comes from current function 22 or
     * the option flag and is stored first. For a classic msgDevice, the reported BLE address is
     * compared with the stored mapping. A mismatch unpairs the old BLE device, drops the stale
     * mapping, and disconnects msgDevice without reporting it. Otherwise the mapping is saved, and
     * result 2 unpairs the classic device and any replaced BLE address.
     */
    private void handlerDeviceTargetInfo(BluetoothDevice msgDevice, TargetInfoResponse targetInfo) {
        if (msgDevice == null || targetInfo == null) {
            return;
        }
        JL_Log.i(TAG, "-handlerDeviceTargetInfo- targetInfo : " + targetInfo);
        String edrAddr = targetInfo.getEdrAddr();
        String bleAddr = "";
        String cacheAddr = "";
        boolean isLowPower = (targetInfo.getCurFunction() == 22);
        isLowPower |= isLowPowerMode();
        deviceStatusManager.updateDeviceIsEnterLowPowerMode(msgDevice, isLowPower);

        if(!BluetoothUtil.isBleDevice(msgDevice)) { //msgDevice是经典蓝牙
            bleAddr = targetInfo.getBleAddr();
            cacheAddr = deviceAddrManager.getDeviceAddr(msgDevice.getAddress());
        } else { //msgDevice是BLE蓝牙
            // For a BLE msgDevice, cacheAddr stays empty, so the address-change branch below
            // cannot run.
            bleAddr = msgDevice.getAddress();
        }

        if (!TextUtils.isEmpty(cacheAddr) && !TextUtils.isEmpty(bleAddr) && !bleAddr.equals(cacheAddr)) {//ble_addr改变
            BluetoothDevice cacheAddrDevice = getRemoteDevice(cacheAddr);
            if (cacheAddrDevice != null && isPaired(cacheAddrDevice) && tryToUnPair(cacheAddrDevice)) {
                unPairBleDevice = cacheAddrDevice;
            }

            // If the stale address is the cached fast-connect BLE address, the whole cache entry
            // is removed; otherwise only the mapping for the classic address is removed.
            if (cacheAddr.equals(deviceAddrManager.getCacheBleDeviceAddr())) {
                deviceAddrManager.removeCacheBluetoothDeviceAddr();
            } else {
                deviceAddrManager.removeDeviceAddr(edrAddr);
            }
            JL_Log.i(TAG, "-handlerDeviceTargetInfo- disconnectSPPDevice.");
            pendingDisconnectDevice = msgDevice;
            disconnectBtDevice(msgDevice);
            return;
        }
        BluetoothDevice edrDevice = getRemoteDevice(edrAddr);
        DeviceAddrManager.SaveAddrResult saveAddrResult = deviceAddrManager.putDeviceAddr(bleAddr, edrAddr);
        if (saveAddrResult != null && saveAddrResult.getResult() == 2) {
            JL_Log.i(TAG, "-handlerDeviceTargetInfo- because device ble addr is changed, so unPair device...");
            if (edrDevice != null && isPaired(edrDevice) && tryToUnPair(edrDevice)) {//ble_addr发生改变，解绑旧的地址
                unPairEdrDevice = edrDevice;
            }

            String replaceAddr = saveAddrResult.getReplaceBleAddr();
            if (!TextUtils.isEmpty(replaceAddr)) {
                BluetoothDevice replaceDevice = getRemoteDevice(replaceAddr);
                if (replaceDevice != null && isPaired(replaceDevice) && tryToUnPair(replaceDevice)) {//ble_addr发生改变，解绑旧的地址
                    unPairBleDevice = replaceDevice;
                }
            }
        }
        // When bit 7 (mask 0x80) of the EDR profile field is set under BLE priority, the current
        // priority is saved for recoveryBluetoothPriority and priority 1 is set. The rest of this
        // call then takes the SPP-priority branches.
        boolean isSurpportLowPower = (targetInfo.getEdrProfile() & (1 << 7)) > 0;
        if (isSurpportLowPower && isUseBle()) {
            deviceAddrManager.setCacheBluetoothPriority(mBluetoothOption.getPriority());
            mBluetoothOption.setPriority(1);
        }
        // EDR status 1 with a BLE msgDevice checks the local profile state of the mapped classic
        // device. Disconnected sends the classic disconnect command and reconnects, announcing the
        // channel first under BLE priority. Connected announces the channel and, under BLE
        // priority, reports 1. A transitional state fails with 2.
        boolean isDeviceConnected = (targetInfo.getEdrStatus() == 1);
        if (isDeviceConnected) {
            if (BluetoothUtil.isBleDevice(msgDevice)) {
                int result = isConnectedByProfile(edrDevice);
                JL_Log.i(TAG, "-handlerDeviceTargetInfo- =isConnectedByProfile=  result : " + result + "\n device : " + BluetoothUtil.printBtDeviceInfo(msgDevice));
                switch (result) {
                    case BluetoothProfile.STATE_DISCONNECTED:
                        JL_Log.i(TAG, "-handlerDeviceTargetInfo- disconnectClassicBluetoothDeviceAndReconnect.");
                        if (isUseBle()) {
                            notifyDeviceCommunicationWay(msgDevice, edrAddr, false);
                        }
                        disconnectClassicBluetoothDeviceAndReconnect(msgDevice);
                        break;
                    case BluetoothProfile.STATE_CONNECTED:
                        notifyDeviceCommunicationWay(msgDevice, edrAddr, false);
                        if (isUseBle() && BluetoothUtil.isBleDevice(msgDevice)) {
                            notifyConnectionStatus(msgDevice, 1);
                        }
                        break;
                    default:
                        notifyConnectionStatus(msgDevice, 2);
                        JL_Log.i(TAG, "-handlerDeviceTargetInfo- this case don't handler.");
                        break;
                }
                return;
            } else {
                // A classic msgDevice under BLE priority gets nothing more here. Otherwise low
                // power reports 1 at once, and the profile state picks between connecting
                // profiles, reporting 1 and failing with 2.
                if (isUseBle()) {
                    return;
                }
                if (isLowPower) {
                    notifyConnectionStatus(msgDevice, 1);
                    return;
                }
                int existBtStatus = isConnectedByProfile(msgDevice);
                JL_Log.i(TAG, "-handlerDeviceTargetInfo- connect classic device ret : " + existBtStatus);
                switch (existBtStatus) {
                    case BluetoothProfile.STATE_DISCONNECTED:
                        startConnectByBreProfiles(msgDevice);
                        break;
                    case BluetoothProfile.STATE_CONNECTED:
                        notifyConnectionStatus(msgDevice, 1);
                        break;
                    default:
                        JL_Log.i(TAG, "-checkNeedConnectClassicBluetooth- this case don't handler.");
                        notifyConnectionStatus(msgDevice, 2);
                        break;
                }
                return;
            }
        }

        // With EDR status not 1 and low power, a BLE device under BLE priority and any classic
        // device report 1. A BLE device under SPP priority is sent the wake-up command instead.
        if (isLowPower) {
            if (isUseBle() && BluetoothUtil.isBleDevice(msgDevice)) {
                notifyConnectionStatus(msgDevice, 1);
            } else {
                if (BluetoothUtil.isBleDevice(msgDevice)) {
                    wakeupClassicBluetooth(msgDevice, targetInfo);
                } else {
                    notifyConnectionStatus(msgDevice, 1);
                }
            }
            return;
        }
        // A BLE device announces the channel, which under SPP priority moves the data to SPP.
        // Under BLE priority it then connects the classic profiles, or fails with 4104 when no
        // classic device exists. A classic device connects its profiles.
        if (BluetoothUtil.isBleDevice(msgDevice)) {
            notifyDeviceCommunicationWay(msgDevice, edrAddr, false);
            if (isUseBle()) {
                if (edrDevice != null) {
                    startConnectByBreProfiles(edrDevice);
                } else {
                    callbackConnectFailedAndReason(msgDevice, new BaseError(4104, "br/edr device is null."));
                }
            }
            return;
        }
        startConnectByBreProfiles(msgDevice);
    }

    /**
     * True when the device is the connect target, matches the connected device outside low power
     * and mandatory upgrade, or has a history record. The target match is exact when nothing is
     * connected and uses isMatchDevice otherwise. Null is never a candidate.
     */
    private boolean isConnectCandidate(BluetoothDevice device) {
        return device != null && (((null == connectedDevice)
                && BluetoothUtil.deviceEquals(getConnectingDevice(), device))
                || (getConnectingDevice() != null && BluetoothUtil.isMatchDevice(getConnectingDevice(), device))
                || (connectedDevice != null && BluetoothUtil.isMatchDevice(connectedDevice, device)
                && !deviceStatusManager.isEnterLowPowerMode(connectedDevice) && !deviceStatusManager.isMandatoryUpgrade(connectedDevice))
                || BluetoothUtil.findDeviceFromHistoryList(device) != null);
    }

    private void disconnectAll(BluetoothDevice device) {
        if (device != null) {
            disconnectBtDevice(device); //无论通道的连接状态如何，都需要断开ble_spp
            disconnectByProfiles(device); // 无论通道的连接状态如何，都需要断开 a2dp_hfp
        }
    }

    /**
     * Sends the current priority to the device with a 2000 timeout. A null device or empty address
     * returns without sending or reporting. A non-zero response or send error fails the
     * connection. On success under SPP priority, a BLE device moves to SPP 500 ms later, as an OTA
     * reconnect when mandatoryUpdate. A classic device reports 1 (mandatory) or re-enters
     * onSppStatus with 1, restarting SPP authentication.
     */
    private void notifyDeviceCommunicationWay(BluetoothDevice device, final String addr, boolean mandatoryUpdate) {
        if (device == null || TextUtils.isEmpty(addr)) {
            return;
        }
        NotifyCommunicationWayParam param = new NotifyCommunicationWayParam(mBluetoothOption.getPriority());
        NotifyCommunicationWayCmd cmd = new NotifyCommunicationWayCmd(param);
        bluetoothManager.sendCommandAsync(cmd, 2000,
                new CommandCallback() {
                    @Override
                    public void onCommandResponse(CommandBase command) {
                        if (command.getStatus() == 0) {
                            JL_Log.i(TAG, "-notifyDeviceCommunicationWay- isUseBle : " + isUseBle() + " :>:>:> isMandatoryUpdate : " + mandatoryUpdate);
                            if (!isUseBle()) { //仅使用经典蓝牙
                                if (mandatoryUpdate) {
                                    if (BluetoothUtil.isBleDevice(device)) {
                                        CommonUtil.getMainHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                JL_Log.w(TAG, "-notifyDeviceCommunicationWay- re-connect spp to upgrade.");
                                                setConnectedDevice(null);
                                                reConnectManager.setReconnectAddress(addr);
                                                reConnectManager.setWaitingForUpdate(true);
                                                reConnectManager.otaFastConnectTask();
                                            }
                                        }, 500);
                                    } else {
                                        setConnectedDevice(device);
                                        notifyConnectionStatus(device, 1);
                                    }
                                } else {
                                    if (BluetoothUtil.isBleDevice(device)) {
                                        CommonUtil.getMainHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                JL_Log.w(TAG, "-notifyDeviceCommunicationWay- connect spp, reset mConnectedDevice.");
                                                setConnectedDevice(null);
                                                setConnectingDevice(getRemoteDevice(addr));
                                                connectSPPDevice(mConnectingDevice);
                                            }
                                        }, 500);
                                    } else {
                                        onSppStatus(device, 1);
                                    }
                                }
                            }
                        } else {
                            JL_Log.i(TAG, "-notifyDeviceCommunicationWay- status : " + command.getStatus());
                            callbackConnectFailedAndReason(device, new BaseError(3, 12292, "response is error."));
                        }
                    }

                    @Override
                    public void onErrCode(BaseError error) {
                        JL_Log.w(TAG, "-notifyDeviceCommunicationWay- onErrCode >>>>> " + error);
                        callbackConnectFailedAndReason(device, new BaseError(3, 12290, "send cmd failed."));
                    }
                });
    }

    /**
     * Sends the wake-up command. On success under SPP priority, the channel change follows through
     * notifyDeviceCommunicationWay with the EDR address from the target info; under BLE priority
     * nothing more happens. A non-zero status or send error fails the connection.
     */
    private void wakeupClassicBluetooth(BluetoothDevice device, TargetInfoResponse targetInfo) {
        if (device == null || targetInfo == null) {
            return;
        }
        NotifyClassicBluetoothWakeUpCmd cmd = new NotifyClassicBluetoothWakeUpCmd();
        bluetoothManager.sendCommandAsync(cmd, 2000,
                new CommandCallback() {
                    @Override
                    public void onCommandResponse(CommandBase command) {
                        JL_Log.i(TAG, "-wakeupClassicBluetooth- status : " + command.getStatus() + ", isUseBle : " + isUseBle());
                        if (command.getStatus() == 0) {
                            if (!isUseBle()) {
                                notifyDeviceCommunicationWay(device, targetInfo.getEdrAddr(), false);
                            }
                        } else {
                            JL_Log.i(TAG, "-wakeupClassicBluetooth- response failed. status : " + command.getStatus());
                            callbackConnectFailedAndReason(device, new BaseError(3, 12292, "response is error."));
                        }
                    }

                    @Override
                    public void onErrCode(BaseError error) {
                        JL_Log.w(TAG, "-wakeupClassicBluetooth- onErrCode >>>>> " + error);
                        callbackConnectFailedAndReason(device, new BaseError(3, 12290, "send cmd failed."));
                    }
                });
    }

    /**
     * Asks the device to drop its classic link. On success, 1000 ms later, the cached classic
     * device is reconnected by profiles under BLE priority. Under SPP priority the channel change
     * is announced instead, with an empty address when none is cached, which makes
     * notifyDeviceCommunicationWay return at once. A non-zero status fails with 8197 and a send
     * error with 12290.
     */
    private void disconnectClassicBluetoothDeviceAndReconnect(BluetoothDevice device) {
        JL_Log.i(TAG, "------disconnectClassicBluetoothDeviceAndReconnect-------------  : " + BluetoothUtil.printBtDeviceInfo(device));
        DisconnectClassicBluetoothCmd cmd = new DisconnectClassicBluetoothCmd();
        bluetoothManager.sendCommandAsync(cmd, 2000,
                new CommandCallback() {
                    @Override
                    public void onCommandResponse(CommandBase command) {
                        JL_Log.i(TAG, "-disconnectClassicBluetoothDeviceAndReconnect- status : " + command.getStatus());
                        if (command.getStatus() == 0) {
                            CommonUtil.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BluetoothDevice cacheEdrDevice = getCacheEdrDevice(device);
                                    if (isUseBle()) {
                                        JL_Log.i(TAG, "-disconnectClassicBluetoothDeviceAndReconnect- startConnectByBreProfiles");
                                        startConnectByBreProfiles(cacheEdrDevice);
                                    } else {
                                        JL_Log.w(TAG, "-disconnectClassicBluetoothDeviceAndReconnect- notifyDeviceCommunicationWay...");
                                        notifyDeviceCommunicationWay(device, (cacheEdrDevice == null) ? "" : cacheEdrDevice.getAddress(), false);
                                    }
                                }
                            }, 1000);
                        } else {
                            JL_Log.i(TAG, "-disconnectClassicBluetoothDeviceAndReconnect- response failed. status : " + command.getStatus());
                            callbackConnectFailedAndReason(device, new BaseError(2, 8197, "classic bluetooth is connected."));
                        }
                    }

                    @Override
                    public void onErrCode(BaseError error) {
                        JL_Log.w(TAG, "-disconnectClassicBluetoothDeviceAndReconnect- error : " + error);
                        callbackConnectFailedAndReason(device, new BaseError(3, 12290, "send cmd failed."));
                    }
                });
    }

    /**
     * Passes the key to the native setLinkKey and returns its result unchanged.
     */
    public int setDeviceConnectionLinkKey(byte[] linkKey) {
        return setLinkKey(linkKey);
    }

    /**
     * Clears the waiting-for-update and update-mode flags so they no longer block
     * recoveryBluetoothPriority.
     */
    private void resetUpdateMode() {
        if (reConnectManager.isWaitingForUpdate()) {
            reConnectManager.setWaitingForUpdate(false);
        }
        if (reConnectManager.isEnterUpdateMode()) {
            reConnectManager.setEnterUpdateMode(false);
        }
    }

    /**
     * Restores the priority saved before a switch to 1. A cached -1 marks nothing saved and is
     * written back after restoring. While in update mode or waiting for update, the switched
     * priority is kept. Example: BLE priority 0 is switched to 1 with 0 saved; on a later
     * disconnect outside update, the priority returns to 0 and the cache becomes -1.
     */
    private void recoveryBluetoothPriority() {
        JL_Log.e(TAG, "-recoveryBluetoothPriority- CacheBluetoothPriority : " + deviceAddrManager.getCacheBluetoothPriority() + ", isEnterUpdateMode : " + reConnectManager.isEnterUpdateMode() + ",isWaitingForUpdate : " + reConnectManager.isWaitingForUpdate());
        if ((deviceAddrManager.getCacheBluetoothPriority() == -1)
                || reConnectManager.isEnterUpdateMode()
                || (reConnectManager.isWaitingForUpdate())) {
            return;
        }
        mBluetoothOption.setPriority(deviceAddrManager.getCacheBluetoothPriority());
        deviceAddrManager.setCacheBluetoothPriority(-1);
    }

    private void setConnectedDevice(BluetoothDevice device) {
        this.connectedDevice = device;
    }

    private void setConnectingDevice(BluetoothDevice device) {
        this.mConnectingDevice = device;
    }

    /**
     * Retry loop for sending the challenge, shared by the BLE and SPP tasks; creating one resets
     * authCount. Each run that sends successfully reposts both existing tasks 2000 ms later, and a
     * reply removes them through the stop methods. Trace without a reply: runs at 500, 2500 and
     * 4500 ms send, and the run at 6500 ms finds authCount 4 and fails.
     */
    private class AuthBtDeviceTask implements Runnable {
        private BluetoothDevice device;

        private AuthBtDeviceTask(BluetoothDevice device) {
            this.device = device;
            authCount = 0;
        }

        @Override
        public void run() {
            if (null != device) {
                authCount++;
                if (authCount <= 3) {
                    int ret = startCertifying(device);
                    if (ret != 0) {
                        JL_Log.i(TAG, "-AuthBtDeviceTask- send data failed......");
                        failAuth();
                    } else {
                        if (bleAuthTask != null) {
                            CommonUtil.getMainHandler().removeCallbacks(bleAuthTask);
                            CommonUtil.getMainHandler().postDelayed(bleAuthTask, 2000);
                        }
                        if (sppAuthTask != null) {
                            CommonUtil.getMainHandler().removeCallbacks(sppAuthTask);
                            CommonUtil.getMainHandler().postDelayed(sppAuthTask, 2000);
                        }

                    }
                } else {
                    JL_Log.i(TAG, "-AuthBtDeviceTask- mAuthCount over limit......");
                    failAuth();
                }
            }
        }

        /**
         * Fails the whole authentication: the count and challenge are reset, both retry tasks are
         * cancelled and cleared, and the connection fails with 20481.
         */
        private void failAuth() {
            authCount = 0;
            authData = null;
            if (null != bleAuthTask) {
                CommonUtil.getMainHandler().removeCallbacks(bleAuthTask);
                bleAuthTask = null;
            }

            if (null != sppAuthTask) {
                CommonUtil.getMainHandler().removeCallbacks(sppAuthTask);
                sppAuthTask = null;
            }

            JL_Log.i(TAG, "-AuthBtDeviceTask- auth device failed.");
            callbackConnectFailedAndReason(device, new BaseError(5, 20481, "auth device failed."));
        }
    }

    /**
     * Native helpers. nativeInit runs in the constructor. getRandomAuthData and
     * getEncryptedAuthData produce the challenge and its expected reply; handleAuthData also uses
     * getEncryptedAuthData to answer the device's own challenge.
     */
    private native boolean nativeInit();

    private native byte[] getRandomAuthData();

    private native byte[] getEncryptedAuthData(byte[] randomData);

    private native int setLinkKey(byte[] data);

    // protocolType 0: BLE, otherwise SPP
    private void handleAuthData(BluetoothDevice device, int protocolType, byte[] data) {
        // Each packet advances mutual authentication one step, and the stored progress result
        // gates the next. A reply equal to encryptedAuthData gets the success token back. Then a
        // 17-byte packet starting with 0 is encrypted and returned. A final success token marks
        // the device authenticated and continues with the MTU step (BLE) or handlerSppConnected
        // (SPP). Any other packet records failure and fails the connection with 20481.
        if (null == device) {
            return;
        }

        if (null == data) {
            return;
        }
        boolean isBle = (protocolType == 0);
        // Stopping the retry task also nulls authData, but encryptedAuthData is kept, so the
        // comparison below still has the expected reply.
        if (isBle) {
            stopAuthBtDevice();
        } else {
            stopSppAuthBtDevice();
        }

        boolean ret = false;
        // The fixed five-byte success token, both sent to the device and expected back from it.
        byte[] authSuccess = {0x02, 0x70, 0x61, 0x73, 0x73};

        if (null != encryptedAuthData) {
            JL_Log.w(TAG, "-handleAuthData- authData : " + CHexConver.byte2HexStr(encryptedAuthData, encryptedAuthData.length) + "\ndata : " + CHexConver.byte2HexStr(data, data.length));
            if (Arrays.equals(encryptedAuthData, data)) {
                if (isBle) {
                    ret = writeDataToBLEDevice(device, BluetoothConstant.UUID_SERVICE, BluetoothConstant.UUID_WRITE, authSuccess) == 0;
                } else {
                    ret = writeDataToSppDevice(device, authSuccess);
                }
            } else {
                if (deviceStatusManager.isAuthProgressResult(device) && data.length == 17 && data[0] == 0x0) {
                    byte[] encryptedData = getEncryptedAuthData(data);
                    if (isBle) {
                        ret = writeDataToBLEDevice(device, BluetoothConstant.UUID_SERVICE, BluetoothConstant.UUID_WRITE, encryptedData) == 0;
                    } else {
                        ret = writeDataToSppDevice(device, encryptedData);
                    }
                } else if (deviceStatusManager.isAuthProgressResult(device) && Arrays.equals(authSuccess, data)) {
                    ret = true;
                    deviceStatusManager.updateDeviceIsAuth(device, ret);

                    if (isBle) {
                        JL_Log.w(TAG, "---handleAuthData-- ble >>> auth ok, startChangeMtu ");
                        startChangeMtu(device);
                    } else {
                        JL_Log.w(TAG, "---handleAuthData-- spp >>> auth ok, handlerSppConnected : " + device.getName());
                        handlerSppConnected(device);
                    }

                }
            }
        }

        deviceStatusManager.updateAuthProgressResult(device, ret);
        if (!ret) {
            JL_Log.w(TAG, "---handleAuthData-- >>> auth failed, device : " + device.getName());
            callbackConnectFailedAndReason(device, new BaseError(5, 20481, "auth device failed."));
        }
    }

    /**
     * connectedDevice is set before the target-info query, so getConnectedDevice returns this
     * device while the query runs.
     */
    private void handlerBleConnectedEvent(BluetoothDevice device) {
        if (device == null) {
            JL_Log.e(TAG, "-handlerBleConnectedEvent- device is null.");
            return;
        }
        JL_Log.i(TAG, "-handlerBleConnectedEvent- device : " + BluetoothUtil.printBtDeviceInfo(device));
        setConnectedDevice(device);
        getDeviceInfoWithConnection(device);
    }

    /**
     * Queries target info with an 8000 timeout and stores it. A mandatory-upgrade flag of 1 raises
     * the max communication MTU to 516 and, unless isChangeBleForUpgrade, switches BLE priority to
     * 1. A BLE device under BLE priority, or a classic device, then reports 1; a BLE device under
     * SPP priority moves through bleChangeSpp. Otherwise update flags reset, priority is restored
     * and handlerDeviceTargetInfo decides.
     */
    private void getDeviceInfoWithConnection(@NonNull final BluetoothDevice device) {
        bluetoothManager.sendCommandAsync(new GetTargetInfoCmd(new GetTargetInfoParam(0xFFFFFFFF)), 8000, new CommandCallback() {
            @Override
            public void onCommandResponse(CommandBase command) {
                TargetInfoResponse targetInfo = ((GetTargetInfoCmd) command).getResponse();
                JL_Log.w(TAG, "-getDeviceInfoWithConnection- targetInfo : " + targetInfo);
                if (command.getStatus() == 0 && targetInfo != null) {
                    deviceStatusManager.updateDeviceTargetInfo(device, targetInfo);
                    boolean isMandatoryUpdate = (targetInfo.getMandatoryUpgradeFlag() == 1);
                    if (isMandatoryUpdate) {
                        JL_Log.w(TAG, "->>>> GetTargetInfoCmd >>>> Priority : " + mBluetoothOption.getPriority());
                        ParseHelper.setMaxCommunicationMtu(516);
                        if (!deviceAddrManager.isChangeBleForUpgrade()) {
                            if (isUseBle()) {
                                deviceAddrManager.setCacheBluetoothPriority(mBluetoothOption.getPriority());
                                mBluetoothOption.setPriority(1);
                            }
                        }
                        if (isUseBle() && BluetoothUtil.isBleDevice(device)) {
                            notifyConnectionStatus(device, 1);
                        } else if (BluetoothUtil.isBleDevice(device)) { //ble_only, dual
                            bleChangeSpp(device, targetInfo);
                        } else {
                            notifyConnectionStatus(device, 1);
                        }
                    } else {
                        resetUpdateMode();
                        recoveryBluetoothPriority();
                        handlerDeviceTargetInfo(device, targetInfo);
                    }
                } else {
                    JL_Log.w(TAG, "-getDeviceInfoWithConnection- response error  " + targetInfo);
                    callbackConnectFailedAndReason(device, new BaseError(3, 12292, "response is error."));
                }
            }

            @Override
            public void onErrCode(BaseError error) {
                JL_Log.i(TAG, "-getDeviceInfoWithConnection- =onErrCode= error : " + error);
                callbackConnectFailedAndReason(device, new BaseError(3, 12290, "send cmd failed."));
            }
        });
    }

    /**
     * Saves the address mapping, low-power state and target info for the BLE device, then
     * announces the channel with mandatoryUpdate true, which under SPP priority starts the OTA
     * reconnect. Null info fails with 12292.
     */
    private void bleChangeSpp(BluetoothDevice device, TargetInfoResponse targetInfo) {
        if (targetInfo != null) {
            String edrAddr = targetInfo.getEdrAddr();
            deviceAddrManager.putDeviceAddr(device.getAddress(), edrAddr);
            boolean isLowPower = (targetInfo.getCurFunction() == 22);
            deviceStatusManager.updateDeviceIsEnterLowPowerMode(device, isLowPower);
            deviceStatusManager.updateDeviceTargetInfo(device, targetInfo);
            JL_Log.i(TAG, "-bleChangeSpp- isEnterLowPower : " + isLowPower);
            notifyDeviceCommunicationWay(device, edrAddr, true);
        } else {
            JL_Log.w(TAG, "bleChangeSpp ->>>> spp response error.");
            callbackConnectFailedAndReason(device, new BaseError(3, 12292, "response is error."));
        }
    }

    /**
     * Reports a classic connect failure 5000 ms later unless an A2DP or HFP event for the same
     * device cancels it first. Only one pending report exists; a new call cancels the old one.
     */
    private void scheduleClassicFailedCallback(BluetoothDevice device) {
        CommonUtil.getMainHandler().removeCallbacks(classicFailedCallback);
        classicFailedCallback = new CallbackClassicBluetoothFailed(device);
        CommonUtil.getMainHandler().postDelayed(classicFailedCallback, 5000);
    }

    /**
     * Cancels only when the pending report belongs to the same device.
     */
    private void cancelClassicFailedCallback(BluetoothDevice device) {
        if (classicFailedCallback != null && BluetoothUtil.deviceEquals(device, classicFailedCallback.device)) {
            CommonUtil.getMainHandler().removeCallbacks(classicFailedCallback);
            classicFailedCallback = null;
        }
    }

    private class CallbackClassicBluetoothFailed implements Runnable {
        private BluetoothDevice device;

        private CallbackClassicBluetoothFailed(BluetoothDevice device) {
            this.device = device;
        }

        /**
         * Feeds a synthetic disconnected state through dispatchClassicStatus, then clears the
         * field so a later schedule starts clean.
         */
        @Override
        public void run() {
            if (device != null) {
                dispatchClassicStatus(device, BluetoothProfile.STATE_DISCONNECTED);
            }
            classicFailedCallback = null;
        }
    }

    /**
     * Feeds a state into onHfpStatus and onA2dpStatus for the profiles the device supports. When
     * it supports neither, the connection fails with 4104 against the connecting device, else the
     * connected device, else the given one.
     */
    private void dispatchClassicStatus(BluetoothDevice device, int state) {
        if (null == device) {
            JL_Log.w(TAG, "-onClassicBluetoothStatusCallBack- breDevice is null ....");
            return;
        }

        JL_Log.i(TAG, "-onClassicBluetoothStatusCallBack- device : " + device.getName() + ", status : " + state);
        if (deviceHasHfp(device)) {
            onHfpStatus(device, state);
        }
        if (deviceHasA2dp(device)) {
            onA2dpStatus(device, state);
        }
        if (!deviceHasA2dp(device) && !deviceHasHfp(device)) {
            if (isConnecting()) {
                device = getConnectingDevice();
            } else if (connectedDevice != null) {
                device = connectedDevice;
            }
            callbackConnectFailedAndReason(device, new BaseError(1, 4104, "Connect edr failed."));
        }
    }

    /**
     * Runs after SPP authentication and marks the device connected. It queries target info when
     * none is recorded for the device, reports 1 when the device is in mandatory upgrade, and
     * otherwise reuses the recorded info.
     */
    private void handlerSppConnected(BluetoothDevice device) {
        if (device == null) {
            JL_Log.e(TAG, "-handlerSppConnected- device is null.");
            return;
        }
        JL_Log.i(TAG, "-handlerSppConnected- device : " + BluetoothUtil.printBtDeviceInfo(device));
        setConnectedDevice(device);
        DeviceStatus deviceStatus = deviceStatusManager.getDeviceStatus(device);
        if (deviceStatus == null || deviceStatus.getTargetInfo() == null) {
            getDeviceInfoWithConnection(device);
            return;
        }
        if (deviceStatusManager.isMandatoryUpgrade(device)) {
            notifyConnectionStatus(device, 1);
        } else {
            TargetInfoResponse targetInfo = deviceStatus.getTargetInfo();
            JL_Log.i(TAG, "-handlerSppConnected- =handlerDeviceTargetInfo= " + targetInfo);
            handlerDeviceTargetInfo(device, targetInfo);
        }
    }

    /**
     * Marks the device unauthenticated, resets the count and replaces any pending BLE task; the
     * first challenge goes out 500 ms later.
     */
    private void startAuthBtDevice(BluetoothDevice device) {
        JL_Log.w(TAG, "-startAuthBtDevice- device : " + BluetoothUtil.printBtDeviceInfo(device));
        deviceStatusManager.updateDeviceIsAuth(device, false);
        authCount = 0;
        CommonUtil.getMainHandler().removeCallbacks(bleAuthTask);
        bleAuthTask = new AuthBtDeviceTask(device);
        CommonUtil.getMainHandler().postDelayed(bleAuthTask, 500);
    }

    /**
     * Nulling authData makes the next startCertifying generate a new challenge and expected reply.
     */
    private void stopAuthBtDevice() {
        if (null != bleAuthTask) {
            JL_Log.i(TAG, "-stopAuthBtDevice- 》》》》");
            CommonUtil.getMainHandler().removeCallbacks(bleAuthTask);

            authData = null;
            bleAuthTask = null;
        }
    }

    /**
     * SPP counterpart of startAuthBtDevice, with its own task but the same shared count and
     * challenge.
     */
    private void startSppAuthBtDevice(BluetoothDevice device) {
        JL_Log.w(TAG, "-startSppAuthBtDevice- device : " + BluetoothUtil.printBtDeviceInfo(device));
        deviceStatusManager.updateDeviceIsAuth(device, false);
        authCount = 0;
        CommonUtil.getMainHandler().removeCallbacks(sppAuthTask);
        sppAuthTask = new AuthBtDeviceTask(device);
        CommonUtil.getMainHandler().postDelayed(sppAuthTask, 500);
    }

    private void stopSppAuthBtDevice() {
        if (null != sppAuthTask) {
            JL_Log.i(TAG, "-stopSppAuthBtDevice- 》》》》");
            CommonUtil.getMainHandler().removeCallbacks(sppAuthTask);
            authData = null;
            sppAuthTask = null;
        }
    }

    /**
     * Two-stage MTU step whose first run comes 50 ms after authentication. Stage 0 requests the
     * configured MTU when it exceeds 20 and no change or request is already known. A sent request
     * moves to stage 1 and reposts as a 5000 ms timeout; otherwise set-up continues at once. Stage
     * 1 runs only on timeout: the block size falls back to 20 and set-up continues.
     */
    private class ChangeMtuRunnable implements Runnable {
        private BluetoothDevice device;
        private int stage;

        private ChangeMtuRunnable(BluetoothDevice device) {
            this.device = device;
            stage = 0;
        }

        @Override
        public void run() {
            if (null != device) {
                JL_Log.i(TAG, "-onBleConnection- mStage : " + stage + " ,isChangeMtu : " + isChangeMtu + " , isMtuNotify : " + isMtuNotified);
                if (stage == 0) {
                    if (!isMtuNotified && !isChangeMtu && mBluetoothOption != null && mBluetoothOption.getMtu() > 20) {
                        isChangeMtu = setBleDataBlockSize(device, mBluetoothOption.getMtu()) == 0;
                        if (isChangeMtu) {
                            stage = 1;
                            CommonUtil.getMainHandler().removeCallbacks(changeMtuTask);
                            CommonUtil.getMainHandler().postDelayed(changeMtuTask, 5000);
                        }
                    } else if (mBluetoothOption != null && mBluetoothOption.getMtu() <= 20) {
                        isChangeMtu = false;
                        WRITE_DATA_BLOCK_SIZE = 20;
                    }
                    JL_Log.i(TAG, "-ChangeMtuRunnable- isChangeMtu : " + isChangeMtu);
                    // Proceeds straight to the connected event when no request was sent (an MTU of
                    // 20 or less) or it could not be sent, or when the stack already reported a
                    // size change. That flag is cleared so a later connection starts fresh.
                    if (!isChangeMtu || isMtuNotified) {
                        if (isMtuNotified) {
                            isMtuNotified = false;
                        }
                        handlerBleConnectedEvent(device);
                    }
                } else {
                    JL_Log.i(TAG, "-ChangeMtuRunnable- time out.");
                    isChangeMtu = false;
                    WRITE_DATA_BLOCK_SIZE = 20;
                    handlerBleConnectedEvent(device);
                }
            }
        }
    }

    /**
     * Creates a fresh stage-0 task and posts it 50 ms later.
     */
    private void startChangeMtu(BluetoothDevice device) {
        changeMtuTask = new ChangeMtuRunnable(device);
        CommonUtil.getMainHandler().removeCallbacks(changeMtuTask);
        CommonUtil.getMainHandler().postDelayed(changeMtuTask, 50);
    }

    private void stopChangeMtu() {
        if (changeMtuTask != null) {
            CommonUtil.getMainHandler().removeCallbacks(changeMtuTask);
            changeMtuTask = null;
        }
    }

    /**
     * A connect still unresolved 60000 ms after startConnectTimeout fails with status 2 and a
     * disconnect; any status other than 3 cancels it first.
     */
    private class ConnectTimeoutTask implements Runnable {
        private BluetoothDevice device;

        private ConnectTimeoutTask(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            if (null != device) {
                JL_Log.i(TAG, "-ConnectTaskTimeout- connect timeout, mDevice : " + device.getName());
                connectFailed(device);
            }
        }
    }

    private void startConnectTimeout(BluetoothDevice device) {
        stopConnectTimeout();
        connectTimeoutTask = new ConnectTimeoutTask(device);
        CommonUtil.getMainHandler().postDelayed(connectTimeoutTask, 60 * 1000);
    }

    private void stopConnectTimeout() {
        if (connectTimeoutTask != null) {
            CommonUtil.getMainHandler().removeCallbacks(connectTimeoutTask);
            connectTimeoutTask = null;
        }
    }

    /**
     * Forwards speech data to onDeviceVoiceData for the connected device. The ASR path is sent as
     * bytes in the platform default charset, and stream chunks are sent as given; both are dropped
     * while nothing is connected. ASR errors go to onError, and speex state changes are ignored.
     */
    private SpeexHandler.OnSpeexHandlerListener speexListener = new SpeexHandler.OnSpeexHandlerListener() {
        @Override
        public void onAsrStart(String path) {
            if (null != connectedDevice && !TextUtils.isEmpty(path)) {
                JL_Log.w(TAG, "-onAsrStart- path : " + path);
                onDeviceVoiceData(connectedDevice,path.getBytes());
            }
        }

        @Override
        public void onStream(byte[] data) {
            JL_Log.d(TAG, "-mOnSpeexHandlerListener- onStream : " + ((null == data) ? 0 : data.length));
            if (null != connectedDevice) {
                onDeviceVoiceData(connectedDevice,data);
            }
        }

        @Override
        public void onAsrError(BaseError error) {
            onError(error);
        }

        @Override
        public void onSpeexState(int state) {
        }
    };

    /**
     * Records the classic target and rebuilds the queue from system-connected CLASSIC-type devices
     * other than the target. If the target or the system list is null, the queue from an earlier
     * call stays. tryToDisconnectEdr then works through the queue and connects the target.
     */
    private void startConnectEdrDevice(BluetoothDevice connectDevice) {
        List<BluetoothDevice> systemConnectedDeviceList = BluetoothUtil.getSystemConnectedBtDeviceList();
        pendingEdrDevice = connectDevice;
        if (connectDevice != null && systemConnectedDeviceList != null) {
            JL_Log.i(TAG, "-startConnectEdrDevice- connectDevice : " + systemConnectedDeviceList.size());
            pendingEdrList = new ArrayList<>();
            for (BluetoothDevice item : systemConnectedDeviceList) {
                if (item.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    JL_Log.i(TAG, "-startConnectEdrDevice- connectDevice : " + item.getName());
                    if (!BluetoothUtil.deviceEquals(connectDevice, item)) {
                        pendingEdrList.add(item);
                    }
                }
            }
        }
        tryToDisconnectEdr();
    }

    /**
     * Takes the next queued device. If its profile disconnect cannot start, or no profile is still
     * connected, the next one is taken at once. Otherwise it stays edrToDisconnect and its later
     * A2DP/HFP disconnect calls back here. The target connects whenever a call ends with the queue
     * empty. Example: with [X, Y] the first call leaves X pending; X's disconnect takes Y and
     * connects the target.
     */
    private void tryToDisconnectEdr() {
        JL_Log.i(TAG, "-tryToDisconnectEdr- >>>>>");
        edrToDisconnect = null;
        if (pendingEdrList.size() > 0) {
            edrToDisconnect = pendingEdrList.remove(0);
            BluetoothDevice device = edrToDisconnect;
            boolean result = disconnectByProfiles(device);
            if (!result) {
                tryToDisconnectEdr();
            } else if (isConnectedByA2dp(device) != BluetoothProfile.STATE_CONNECTED && isConnectedByHfp(device) != BluetoothProfile.STATE_CONNECTED) {
                tryToDisconnectEdr();
            }
        }
        if (pendingEdrList.size() == 0 && pendingEdrDevice != null) {
            connectEdrDevice(pendingEdrDevice);
        }
    }

}
