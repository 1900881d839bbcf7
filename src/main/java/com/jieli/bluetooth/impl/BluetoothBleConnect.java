/*
 * Manages Bluetooth Low Energy GATT connections on top of BluetoothSpp and turns outgoing byte
 * buffers into an ordered stream of characteristic writes. connectBLEDevice closes any stale
 * BluetoothGatt for the device and calls connectGatt. gattCallback then updates gattList and
 * connectedDevices under this object's lock and reports progress through notifyBleConnectStatus
 * and the onBle... hooks. writeDataToBLEDevice splits data into WRITE_DATA_BLOCK_SIZE chunks in
 * dataQueue, and SendDataThread writes one chunk at a time, waiting on the queue's monitor until
 * onCharacteristicWrite wakes it with the result. The send thread starts when a GATT link comes up
 * and stops when a link ends without a scheduled retry.
 */
package com.jieli.bluetooth.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.tool.DeviceStatusManager;
import com.jieli.bluetooth.utils.BluetoothUtil;
import com.jieli.bluetooth.utils.CHexConver;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.bluetooth.utils.JL_Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 蓝牙BLE连接
 */
public abstract class BluetoothBleConnect extends BluetoothSpp {

    /**
     * Single worker that drains dataQueue; created by startSendThread on each GATT connect, set to
     * null by stopSendThread and again when its run loop exits.
     */
    private SendDataThread sendThread;
    /**
     * Receiver for ACL connect and disconnect broadcasts, registered on the main context by the
     * constructor and unregistered in finalize.
     */
    private BluetoothBleReceiver bleReceiver;
    /**
     * One BluetoothGatt per connection attempt, added as soon as connectGatt returns, so an entry
     * exists before the link is up; guarded by this object's lock and searched by address in
     * getDeviceGatt.
     */
    private List<BluetoothGatt> gattList = new ArrayList<>();
    /**
     * Devices whose GATT link reached STATE_CONNECTED; the last one added counts as the current
     * device in getConnectedBLEDevice. Guarded by this object's lock.
     */
    private List<BluetoothDevice> connectedDevices = new ArrayList<>();
    /**
     * Device of the connection in progress; set by connectBLEDevice and cleared by
     * notifyBleConnectStatus for any status except 3, and when the adapter turns off.
     */
    private BluetoothDevice connectingBleDevice;
    private BluetoothDevice pendingDevice;
    /**
     * Chunks waiting to be written. The head stays in place until its write succeeds or its
     * retries run out, and the queue's own monitor is the lock SendDataThread waits on.
     */
    private LinkedBlockingQueue<byte[]> dataQueue = new LinkedBlockingQueue<>();
    /**
     * Whole buffer from the latest writeDataToBLEDevice call; onCharacteristicWrite reports it
     * with each chunk's status, so a per-chunk result comes with the full buffer.
     */
    private byte[] lastWriteData;
    private byte[] currentData = null;
    /**
     * Chunk length for writeDataToBLEDevice; starts at 20, becomes mtu - 3 after a successful MTU
     * change (mtu 247 gives 244) and returns to 20 when a link ends.
     */
    protected int WRITE_DATA_BLOCK_SIZE = 20;
    /**
     * Passed to connectGatt as the autoConnect flag; when true, startConnection also calls
     * connect() on the new gatt.
     */
    private boolean bleAutoConnect = false;
    /**
     * Allows only one automatic reconnect after a failed or dropped link; set when the reconnect
     * is scheduled, cleared on STATE_CONNECTED and by every status that passes
     * notifyBleConnectStatus.
     */
    private boolean retrying = false;

    public BluetoothBleConnect(Context context) {
        super(context);
        // Registered here so ACL events are forwarded for the whole lifetime of the object, before
        // any connection is made.
        registerBleReceiver();
    }

    @Override
    protected void finalize() {
        unregisterBleReceiver();
        super.finalize();
    }

    private void registerBleReceiver() {
        // The null check keeps a second call from registering a second receiver.
        if (bleReceiver == null) {
            bleReceiver = new BluetoothBleReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            CommonUtil.getMainContext().registerReceiver(bleReceiver, intentFilter);
        }
    }

    private void unregisterBleReceiver() {
        if (bleReceiver != null) {
            CommonUtil.getMainContext().unregisterReceiver(bleReceiver);
            bleReceiver = null;
        }
    }

    /*********************************** BLE related ****************************************/
    /**
     * 设置BLE自动连接
     *
     * @param autoConnect 是否设置自动连接
     */
    protected void setBleAutoConnect(boolean autoConnect) {
        // Takes effect only for connections started after this call, because the flag is read in
        // startConnection.
        bleAutoConnect = autoConnect;
    }

    //通过对应的设备找到相关联的gatt
    @Override
    public BluetoothGatt getDeviceGatt(BluetoothDevice device) {
        // Returns the first gatt whose device address equals the given device's address, or null
        // when none matches or the device is null; the lock is needed because gatt callbacks
        // change gattList on another thread.
        if (device == null) return null;
        synchronized (this) {
            BluetoothGatt result = null;
            for (BluetoothGatt btGatt : gattList) {
                if (device.getAddress().equals(btGatt.getDevice().getAddress())) {
                    result = btGatt;
                    break;
                }
            }
            return result;
        }
    }

    public boolean isBleConnecting() {
        JL_Log.i(TAG, "-isBleConnecting- mConnectingBleDevice : " + connectingBleDevice);
        return connectingBleDevice != null;
    }

    public BluetoothDevice getConnectingBleDevice() {
        return connectingBleDevice;
    }

    public void setConnectingBleDevice(BluetoothDevice connectingBleDevice) {
        this.connectingBleDevice = connectingBleDevice;
    }


    @Override
    public void connectBLEDevice(BluetoothDevice device) {
        if (device == null) {
            JL_Log.w(TAG, "-connectBLEDevice- connect to ble device is null");
            return;
        }

        JL_Log.w(TAG, "-connectBLEDevice- connect to ble device : " + device.getName());

        //正在搜索设备 直接停止搜索
        if (isScanning()) {
            JL_Log.w(TAG, "-connectBLEDevice- stopBLEScan: ");
            stopBLEScan();
            stopDeviceScan();
        }
        //正在连接
        if (BluetoothUtil.deviceEquals(connectingBleDevice, device)) {
            JL_Log.w(TAG, "-connectBLEDevice- CONNECTION_CONNECTING ");
            notifyBleConnectStatus(device, 3);
            return;
        }
        // 已连接
        if (BluetoothUtil.deviceEquals(getConnectedBLEDevice(), device)) {
            JL_Log.w(TAG, "-connectBLEDevice- CONNECTION_CONNECTED ");
            notifyBleConnectStatus(device, 4);
            return;
        }
        // The lock covers both the removal of stale gatt objects and the start of the new attempt,
        // so getDeviceGatt never sees the old and new gatt for the device at once.
        synchronized (this) {
            List<BluetoothGatt> needCloseConnectDevices = new ArrayList<>();
            BluetoothGatt bluetoothGatt;
            // A gatt for this device whose device is also in connectedDevices is a live link and
            // reports 4; any other match is a leftover attempt that is disconnected and closed.
            // Removal waits until after the loop so the indexed loop skips no entry.
            for (int i = 0; i < gattList.size(); i++) {
                bluetoothGatt = gattList.get(i);
                if (BluetoothUtil.deviceEquals(device, bluetoothGatt.getDevice())) {
                    if (isDeviceConnected(device)) {
                        JL_Log.w(TAG, "-connectBLEDevice- CONNECTION_CONNECTED  2222 ");
                        notifyBleConnectStatus(device, 4);
                        return;
                    }
                    //退出之前的连接
                    JL_Log.e(TAG, "-connectBLEDevice- close gatt " + Thread.currentThread().getName());
                    bluetoothGatt.disconnect();
                    bluetoothGatt.close();
                    needCloseConnectDevices.add(bluetoothGatt);
                }
            }
            if (needCloseConnectDevices.size() > 0) {
                gattList.removeAll(needCloseConnectDevices);
            }

            //连接设备
            connectingBleDevice = device;
            pendingDevice = null;
            startConnection(device);
        }
    }

    /**
     * Starts the GATT link and records the gatt at once; success is reported later through
     * gattCallback, and failure to obtain a gatt is reported right away as status 2.
     */
    private void startConnection(BluetoothDevice connectDevice) {
        JL_Log.i(TAG, "-connectBluetoothGatt- ");
        if (connectDevice == null) {
            JL_Log.i(TAG, "-connectBluetoothGatt- device is null");
            if (connectingBleDevice != null) {
                notifyBleConnectStatus(connectingBleDevice, 2);
            }
            return;
        }
        BluetoothGatt bluetoothGatt = null;
        // From Android M on, TRANSPORT_LE makes the stack connect over LE even when the device
        // also supports classic Bluetooth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = connectDevice.connectGatt(CommonUtil.getMainContext(), bleAutoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = connectDevice.connectGatt(CommonUtil.getMainContext(), bleAutoConnect, gattCallback);
        }
        if (bluetoothGatt == null) {
            JL_Log.i(TAG, "-connectBluetoothGatt- bluetoothGatt is null.");
            notifyBleConnectStatus(connectDevice, 2);
            return;
        }
        if (bleAutoConnect) {
            bluetoothGatt.connect();
        }
        synchronized (this) {
            // handleGattConnected adds the gatt again if it is missing, so the contains check
            // keeps the list free of duplicates.
            if (!gattList.contains(bluetoothGatt)) {
                gattList.add(bluetoothGatt);
            }
        }
        JL_Log.i(TAG, "-connectBluetoothGatt- start ble connect.");
    }

    @Override
    protected void onBondStatus(BluetoothDevice bluetoothDevice, int status) {
        super.onBondStatus(bluetoothDevice, status);
    }

    /**
     * 断开BLE设备
     *
     * @param device 蓝牙BLE设备
     * @return 断开蓝牙的结果码
     */
    @Override
    public int disconnectBLEDevice(BluetoothDevice device) {
        JL_Log.e(TAG, " --------------disconnectBLEDevice --------------" + Thread.currentThread().getName());
        if (isBleScanning()) {
            JL_Log.w(TAG, "-disconnectBLEDevice- stopBLEScan: ");
            stopBLEScan();
        }
        try {
            BluetoothGatt bluetoothGatt = getDeviceGatt(device);
            if (bluetoothGatt == null) {
                return 8193;
            }
            JL_Log.e(TAG, "ble ConnectionStateChange: close gatt 3 " + Thread.currentThread().getName());
            bluetoothGatt.disconnect();
            synchronized (this) {
                if (gattList.contains(bluetoothGatt)) {
                    gattList.remove(bluetoothGatt);
                    JL_Log.e(TAG, "ble ConnectionStateChange: remove gatt 4 " + Thread.currentThread().getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 判断设备是否为已连接的BLE设备
     */
    @Override
    public boolean isConnectedBLEDevice(BluetoothDevice device) {
        // True as soon as a gatt exists for the device, which includes a connection still in
        // progress, because startConnection adds the gatt before the link is up.
        return getDeviceGatt(device) != null;
    }

    /**
     * 获取已连接的设备列表
     */
    protected List<BluetoothDevice> getConnectedDevices() {
        synchronized (this) {
            // A copy is returned so callers can iterate without holding the lock while callbacks
            // change the list.
            return new ArrayList<>(connectedDevices);
        }
    }

    /**
     * 获取当前主机已连接的BLE设备。仅适用于单设备连接的产品
     */
    protected BluetoothDevice getConnectedBLEDevice() {
        synchronized (this) {
            List<BluetoothDevice> tempList = new ArrayList<>(connectedDevices);
            if (tempList.size() == 0) return null;
            // The last element is the most recently connected device, because handleGattConnected
            // appends to the list.
            return tempList.get(tempList.size() - 1);
        }
    }

    /**
     * 获取已连接的BluetoothGatt实例
     */
    @Override
    public BluetoothGatt getConnectedBluetoothGatt() {
        // Null when no device is connected, because getDeviceGatt returns null for a null device.
        return getDeviceGatt(getConnectedBLEDevice());
    }

    /**
     * 扫描设备服务
     */
    protected boolean discoverBLEDeviceServices(BluetoothDevice connectDevice) {
        JL_Log.i(TAG, "-discoverBLEDeviceServices- device ： " + connectDevice);
        BluetoothGatt bluetoothGatt = getDeviceGatt(connectDevice);
        if (bluetoothGatt == null) {
            JL_Log.i(TAG, "-discoverBLEDeviceServices- no bluetoothGatt");
            notifyBleConnectStatus(connectDevice, 2);
            return false;
        }
        boolean ret = bluetoothGatt.discoverServices();
        if (!ret) {
            JL_Log.i(TAG, "-discoverBLEDeviceServices- discoverServices failed.");
            notifyBleConnectStatus(connectDevice, 2);
        }
        JL_Log.i(TAG, "-discoverBLEDeviceServices- discoverServices ret : " + ret);
        return ret;
    }

    /**
     * 使能BLE接收通知
     */
    public boolean enableBLEDeviceNotification(BluetoothDevice device, UUID serviceUUid, UUID characteristic) {
        BluetoothGatt bluetoothGatt = getDeviceGatt(device);
        if (bluetoothGatt == null) {
            JL_Log.w(TAG, "bluetooth gatt is null....");
            return false;
        }
        BluetoothGattService bluetoothGattService = bluetoothGatt.getService(serviceUUid);
        if (bluetoothGattService == null) {
            JL_Log.w(TAG, "bluetooth gatt service is null....");
            return false;
        }
        BluetoothGattCharacteristic gattCharacteristic = bluetoothGattService.getCharacteristic(characteristic);
        if (gattCharacteristic == null) {
            JL_Log.w(TAG, "bluetooth characteristic is null....");
            return false;
        }

        boolean ret = bluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
        if (ret) {
            List<BluetoothGattDescriptor> descriptorList = gattCharacteristic.getDescriptors();
            for (BluetoothGattDescriptor descriptor : descriptorList) {
                ret = tryToWriteDescriptor(bluetoothGatt, descriptor, 0, false);
                if (!ret) {
                    JL_Log.w(TAG, "tryToWriteDescriptor failed....");
                }
            }
        } else {
            JL_Log.w(TAG, "setCharacteristicNotification is failed....");
        }
        JL_Log.w(TAG, "enableBLEDeviceNotification ret : " + ret);
        return ret;
    }

    /**
     * Setting the descriptor value and then writing it are each tried up to three times, 50 ms
     * apart. On a retry isSkipSetValue is true, so only the write is repeated. The result of a
     * recursive retry is returned, so a retry that succeeds counts as success.
     */
    private boolean tryToWriteDescriptor(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int retryCount, boolean isSkipSetValue) {
        // Starting from isSkipSetValue lets a retry that skips setValue go straight to
        // writeDescriptor.
        boolean isSuccess = isSkipSetValue;
        if (!isSkipSetValue) {
            isSuccess = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            JL_Log.i(TAG, "..descriptor : .setValue  ret : " + isSuccess);
            if (!isSuccess) {
                retryCount++;
                if (retryCount >= 3) return false;
                JL_Log.i(TAG, "-tryToWriteDescriptor- : retryCount : " + retryCount + ", isSkipSetValue :  false");
                // SystemClock.sleep blocks the calling thread, so each failed step delays the
                // caller by 50 ms.
                SystemClock.sleep(50);
                return tryToWriteDescriptor(bluetoothGatt, descriptor, retryCount, false);
            } else {
                // The counter is reset once setValue succeeds, so the write gets its own three
                // tries. For example, setValue failing once and then succeeding leaves a count of
                // 0, and three failed writes then return false.
                retryCount = 0;
            }
        }
        if (isSuccess) {
            isSuccess = bluetoothGatt.writeDescriptor(descriptor);
            JL_Log.i(TAG, "..bluetoothGatt : .writeDescriptor  ret : " + isSuccess);
            if (!isSuccess) {
                retryCount++;
                if (retryCount >= 3) return false;
                JL_Log.i(TAG, "-tryToWriteDescriptor- 2222 : retryCount : " + retryCount + ", isSkipSetValue :  true");
                SystemClock.sleep(50);
                return tryToWriteDescriptor(bluetoothGatt, descriptor, retryCount, true);
            }
        }
        return isSuccess;
    }


    /**
     * 发送数据
     */
    @Override
    public int writeDataToBLEDevice(BluetoothDevice device, UUID serviceUUid, UUID characteristic,
                                    byte[] writeData) {
        // The lookup and the splitting run under this object's lock, so chunks from two calls
        // cannot interleave in the queue. Returns 8193 without a gatt, 4112 without the service or
        // characteristic, 4097 for an empty buffer and 0 once the chunks are handed to the send
        // thread.
        synchronized (this) {
            BluetoothGatt bluetoothGatt = getDeviceGatt(device);
            if (bluetoothGatt != null) {
                BluetoothGattService bluetoothGattService = bluetoothGatt.getService(serviceUUid);
                if (bluetoothGattService == null) {
                    JL_Log.w(TAG, "writeDataToBLEDevice----> gattService is null");
                    return 4112;
                }
                BluetoothGattCharacteristic gattCharacteristic = bluetoothGattService.getCharacteristic(characteristic);
                if (gattCharacteristic == null) {
                    JL_Log.w(TAG, "writeDataToBLEDevice----> characteristic is null");
                    return 4112;
                }
                if (writeData.length == 0) {
                    JL_Log.w(TAG, "writeDataToBLEDevice----> writeData is null");
                    return 4097;
                }
                int dataLength = writeData.length;
                // Worked example with a block size of 20 and 45 bytes: count is 2, so chunks go
                // from offsets 0 and 20, and the 5-byte remainder from offset 40 follows as a
                // third chunk.
                int count = dataLength / WRITE_DATA_BLOCK_SIZE;
                lastWriteData = writeData;
                for (int i = 0; i < count; i++) {
                    byte[] temp = new byte[WRITE_DATA_BLOCK_SIZE];
                    System.arraycopy(writeData, WRITE_DATA_BLOCK_SIZE * i, temp, 0, temp.length);
                    // addSendData queues only while the send thread is running; otherwise the
                    // chunk is not queued and this method still returns 0.
                    addSendData(bluetoothGatt, gattCharacteristic, temp);
                }
                if (dataLength % WRITE_DATA_BLOCK_SIZE != 0) {
                    byte[] temp = new byte[dataLength % WRITE_DATA_BLOCK_SIZE];
                    System.arraycopy(writeData, dataLength - dataLength % WRITE_DATA_BLOCK_SIZE, temp, 0, temp.length);
                    addSendData(bluetoothGatt, gattCharacteristic, temp);
                }
                return 0;
            } else {
                JL_Log.w(TAG, "writeDataToBLEDevice----> bluetoothGatt is null");
                return 8193;
            }
        }
    }

    /*********************************** interface ****************************************/
    /**
     * 系统适配器状态更改时回调
     *
     * @param bEnabled 蓝牙是否打开
     * @param bHasBle  是否支持BLE
     */
    @Override
    protected void onAdapterStatus(boolean bEnabled, boolean bHasBle) {
        super.onAdapterStatus(bEnabled, bHasBle);
        // When the adapter is turned off, connection tracking is reset; gattList is left
        // as it is.
        if (!bEnabled) {
            synchronized (this) {
                if (connectedDevices != null) connectedDevices.clear();
            }
            if (connectingBleDevice != null) connectingBleDevice = null;
        }
    }

    /**
     * 设置传输数据块大小
     *
     * @param device 蓝牙设备
     * @param size   传输数据块大小
     * @return 传输结果码
     */
    protected int setBleDataBlockSize(BluetoothDevice device, final int size) {
        // Asks for an MTU of size + 3, leaving room for the 3-byte ATT write header, so a size of
        // 244 requests 247. Returns 4114 when the device has no gatt; 0 only means the request was
        // posted to the main thread. A refused request, or an API level below Lollipop, reports
        // the current block size with 4115 through onBleDataBlockChanged, and otherwise
        // onMtuChanged reports the result.
        final BluetoothGatt bluetoothGatt = getDeviceGatt(device);
        if (bluetoothGatt == null) {
            JL_Log.e(TAG, "--setBleDataBlockSize-- 11111");
            return 4114;
        }
        CommonUtil.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    JL_Log.e(TAG, "--setBleDataBlockSize-- 22222");
                    boolean result = bluetoothGatt.requestMtu(size + 3);
                    if (!result) {
                        JL_Log.e(TAG, "--setBleDataBlockSize-- 33333");
                        onBleDataBlockChanged(device, WRITE_DATA_BLOCK_SIZE, 4115);
                    }
                } else {
                    JL_Log.e(TAG, "--setBleDataBlockSize-- 44444");
                    onBleDataBlockChanged(device, WRITE_DATA_BLOCK_SIZE, 4115);
                }

            }
        });
        return 0;
    }

    private void startSendThread() {
        // A new thread is made only when there is none or the previous one has stopped running, so
        // a second connect does not start a second worker.
        if (sendThread == null || !sendThread.running) {
            sendThread = new SendDataThread();
            sendThread.start();
        }
    }

    private void addSendData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        if (sendThread != null && sendThread.running) {
            sendThread.addData(gatt, characteristic, data);
        }
    }

    private void wakeSendThread(int status) {
        // Passes the write status to the worker; with no worker the status is dropped.
        if (sendThread != null)
            sendThread.wakeUp(status);
    }

    private void stopSendThread() {
        if (sendThread != null) {
            sendThread.stopThread();
            sendThread = null;
        }
    }


    /**
     * Clears leftover chunks and currentData from a previous link before reporting status 1, so
     * nothing queued for the old link is written on the new one. The send thread starts only after
     * the status callback returns.
     */
    private void handleGattConnected(BluetoothGatt gatt, BluetoothDevice device) {
        synchronized (this) {
            if (!gattList.contains(gatt)) {
                gattList.add(gatt);
            }
            dataQueue.clear();
            currentData = null;
            if (!isDeviceConnected(device)) {
                connectedDevices.add(device);
            }
        }
        notifyBleConnectStatus(device, 1);
        startSendThread();

    }

    private void notifyBleConnectStatus(BluetoothDevice device, int status) {
        // Drops the status when another device's connection is in progress and this device is not
        // connected. For example, while A is connecting, a late failure for B is ignored; with
        // nothing connecting, every status passes.
        if (!isDeviceConnected(device) && connectingBleDevice != null && !BluetoothUtil.deviceEquals(device, connectingBleDevice)) {
            JL_Log.e(TAG, "-notifyBleConnectStatus- device is not equals. " +
                    "device : " + BluetoothUtil.printBtDeviceInfo(device) +
                    ", mConnectingBleDevice : " + BluetoothUtil.printBtDeviceInfo(connectingBleDevice));
            return;
        }
        retrying = false;
        // 3: 正在连接，其余状态结束连接过程
        if (status != 3) {
            connectingBleDevice = null;
        }
        JL_Log.i(TAG, "-notifyBleConnectStatus- status ： " + status);
        onBleConnection(device, status);
    }

    /**
     * Matches with BluetoothUtil.deviceEquals under the lock; it logs each lookup.
     */
    private boolean isDeviceConnected(BluetoothDevice device) {
        boolean isFound = false;
        synchronized (this) {
            for (BluetoothDevice bleDevice : connectedDevices) {
                if (BluetoothUtil.deviceEquals(device, bleDevice)) {
                    isFound = true;
                    break;
                }
            }
        }
        JL_Log.i(TAG, "-isContainsBleDevice- isFound ： " + isFound);
        return isFound;
    }

    /*********************************** classes ****************************************/

    // 发送数据队列线程
    private class SendDataThread extends Thread {

        /**
         * Set only by the run loop while it waits for a chunk; addData wakes the thread only when
         * this is true.
         */
        private volatile boolean waitingData;   // 等待数据
        /**
         * True while a chunk has been handed to writeCharacteristic and its onCharacteristicWrite
         * result is awaited.
         */
        private volatile boolean waitingResult; // 等待发送结果
        /**
         * Result of the last write; -1 means no result yet, and it is set by wakeUp or to
         * GATT_FAILURE when the stack refuses a write.
         */
        private volatile int sendStatus = -1;
        private volatile  boolean running;

        /**
         * Taken from the latest addData call and used for every queued chunk, so all pending
         * chunks go to the most recently given characteristic.
         */
        private BluetoothGatt gatt;
        private BluetoothGattCharacteristic characteristic;
        /**
         * Failed attempts for the current head chunk; reset when that chunk succeeds or is
         * dropped.
         */
        private int retryCount = 0;

        private SendDataThread() {
            super("SendDataThread");
        }

        private boolean addData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
            JL_Log.w(TAG, "-SendDataThread- addData >>>>> .");
            this.gatt = gatt;
            this.characteristic = characteristic;
            boolean result = true;
            try {
                dataQueue.put(data);
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
            // Only a thread waiting for data is notified; while a write result is pending the new
            // chunk just stays queued and is taken after the current one completes. The flags are
            // read under the lock, which the thread holds from its empty check until it waits.
            synchronized (dataQueue) {
                if (result && waitingData && !waitingResult) {
                    waitingData = false;
                    dataQueue.notify();
                }
            }
            return result;
        }

        private void wakeUp(int status) {
            JL_Log.w(TAG, "-SendDataThread- wakeUp >>>>> .");
            // The status is stored before the lock is taken, but the notify waits for the lock.
            // The run loop holds that lock from writeCharacteristic until wait(), so a callback
            // arriving before the wait is not lost.
            sendStatus = status;
            synchronized (dataQueue) {
                if (waitingResult) {
                    if (waitingData) {
                        dataQueue.notifyAll();
                    } else {
                        dataQueue.notify();
                    }
                } else if (waitingData) {
                    dataQueue.notify();
                }
            }
        }

        /**
         * Status 0 equals BluetoothGatt.GATT_SUCCESS, so a write in flight counts as done; the
         * loop then sees running false and exits.
         */
        private synchronized void stopThread() {
            JL_Log.w(TAG, "-SendDataThread- stopThread >>>>> .");
            running = false;
            wakeUp(0);
        }

        @Override
        public synchronized void start() {
            // running is set before the thread starts, so addSendData queues chunks as soon as
            // startSendThread returns.
            running = true;
            super.start();
        }

        @Override
        public void run() {
            JL_Log.i(TAG, "SendDataThread start");
            // The lock is held for the whole loop and released only inside wait(); during the 50
            // ms retry sleep it stays held, so addData and wakeUp block for that time.
            synchronized (dataQueue) {
                while (running) {
                    waitingResult = false;
                    if (dataQueue.isEmpty()) {
                        waitingData = true;
                        JL_Log.w(TAG, "SendDataThread----> data list is empty., waiting for data");
                        try {
                            dataQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // After a wake-up the loop starts over, so it checks running and the queue
                        // again before writing.
                        continue;
                    }

                    waitingData = false;
                    // peek leaves the chunk at the head, so a failed write resends the same bytes.
                    currentData = dataQueue.peek();
                    if (currentData == null || currentData.length <= 0) {
                        continue;
                    }

                    JL_Log.w(TAG, "writeDataToBLEDevice----> 666, data [" + CHexConver.byte2HexStr(currentData, currentData.length > 20?20:currentData.length) + "]");
                    characteristic.setValue(currentData);
                    // A write the stack refuses gets no callback, so it counts as failed at once.
                    waitingResult = gatt.writeCharacteristic(characteristic);
                    if (!waitingResult) sendStatus = BluetoothGatt.GATT_FAILURE;

                    JL_Log.w(TAG, "writeDataToBLEDevice----> 9999, waiting fo result.");
                    try {
                        if (waitingResult) dataQueue.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    JL_Log.w(TAG, "writeDataToBLEDevice----> AAAAA, send status : " + sendStatus);

                    // A failed or refused write stays at the head of the queue and is resent up
                    // to three times, 50 ms apart; on the third failure it is dropped, onError is
                    // raised and the next chunk follows, so a dropped chunk leaves a gap in the
                    // stream.
                    if (sendStatus != BluetoothGatt.GATT_SUCCESS) {
                        retryCount++;
                        if (retryCount >= 3) {
                            retryCount = 0;
                            dataQueue.poll();
                            sendStatus = -1;
                            onError(new BaseError(3, 12290, "send data failed."));
                        }
                        try {
                            sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    retryCount = 0;
                    // Only a successful write removes the head; sendStatus returns to -1 so the
                    // next wait starts with no result.
                    dataQueue.poll();
                    sendStatus = -1;
                }
            }
            // Any chunks still queued when the thread stops are discarded.
            waitingResult = false;
            sendStatus = -1;
            if (dataQueue != null) {
                dataQueue.clear();
            }
            sendThread = null;
            JL_Log.i(TAG, "SendDataThread exit");
        }
    }

    // 蓝牙广播接收机
    private class BluetoothBleReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            final String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (TextUtils.isEmpty(action) || device == null) return;
            switch (action) {
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    JL_Log.i(TAG, "BluetoothSerialReceiver: ACTION_ACL_CONNECTED, device : " + BluetoothUtil.printBtDeviceInfo(device));
                    onBtDeviceConnectStatus(device, 1);
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    JL_Log.i(TAG, "BluetoothSerialReceiver: ACTION_ACL_DISCONNECTED, device : " + BluetoothUtil.printBtDeviceInfo(device));
                    onBtDeviceConnectStatus(device, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /*********************************** BLE interface ****************************************/
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt == null) return;
            final BluetoothDevice device = gatt.getDevice();
            JL_Log.e(TAG, "ble ConnectionStateChange device :"+device.getName()+" , status:" + status + " newState:" + newState );
            if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean isFoundDevice = false;
                BluetoothDevice currentDevice = null;
                synchronized (BluetoothBleConnect.this) {
                    for (BluetoothDevice connectedDevice : connectedDevices) {
                        if (connectedDevice.getAddress().equals(device.getAddress())) {
                            isFoundDevice = true;
                            currentDevice = connectedDevice;
                            break;
                        }
                    }
                    if (currentDevice != null)
                        connectedDevices.remove(currentDevice);
                    gatt.close();
                    if (gattList.contains(gatt)) {
                        JL_Log.e(TAG, "ble ConnectionStateChange: close gatt 1 " + Thread.currentThread().getName());
                        gattList.remove(gatt);
                    }
                }

                // A device that had been connected and drops with status 8 gets one reconnect
                // after 1 s, unless DeviceStatusManager.isAuthBtDevice reports it. Clearing
                // connectingBleDevice first keeps connectBLEDevice from returning early with
                // status 3. The return skips the status 0 report and leaves the send thread and
                // block size as they are.
                if (isFoundDevice && status == 8 && !retrying && !DeviceStatusManager.getInstance().isAuthBtDevice(device) ) {
                    JL_Log.i(TAG, "connection time. retry...");
                    retrying = true;
                    CommonUtil.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectingBleDevice = null;
                            connectBLEDevice(device);
                        }
                    }, 1000);
                    return;
                }

                if (isFoundDevice) {
                    JL_Log.w(TAG, "found connect device....");
                    notifyBleConnectStatus(device, 0);
                } else {
                    JL_Log.w(TAG, "not found connect device.");
                    // For a device that never reached connected, statuses 133 and 64 also get one
                    // retry after 1 s; the retrying flag limits this to one, and
                    // notifyBleConnectStatus resets it.
                    if ((status == 133 || status == 64) && !retrying) {
                        JL_Log.i(TAG, "not found connect device. retry...");
                        retrying = true;
                        CommonUtil.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectingBleDevice = null;
                                connectBLEDevice(device);
                            }
                        }, 1000);
                        return;
                    }
                    notifyBleConnectStatus(device, 2);
                }
                // The send thread stops and the block size returns to 20, because a new link
                // starts with the default MTU until setBleDataBlockSize is called again.
                stopSendThread();
                WRITE_DATA_BLOCK_SIZE = 20;
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                retrying = false;
                // Clears retrying so a later failure can again trigger one reconnect.
                handleGattConnected(gatt, gatt.getDevice());
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                notifyBleConnectStatus(device, 3);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            JL_Log.w(TAG, "onServicesDiscovered........" + status);
            // Passes the discovery status and the gatt's service list to onBleServiceDiscovery,
            // including when discovery failed.
            onBleServiceDiscovery(gatt.getDevice(), status, gatt.getServices());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Incoming notifications are forwarded with the service UUID, characteristic UUID and
            // value, to be handled by onBleDataNotification.
            final byte[] revData = characteristic.getValue();
            final UUID serviceUUid = characteristic.getService().getUuid();
            final UUID uuid = characteristic.getUuid();
            BluetoothDevice device = gatt.getDevice();
            onBleDataNotification(device, serviceUUid, uuid, revData);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            JL_Log.w(TAG, "onCharacteristicWrite---->, status = " + status + ", mDataList size : " + dataQueue.size());
            // The send thread is woken before the hook runs, so the next chunk can go out while
            // onBleWriteStatus is still running.
            wakeSendThread(status);
            final UUID serviceUUid = characteristic.getService().getUuid();
            final UUID uuid = characteristic.getUuid();
            onBleWriteStatus(gatt.getDevice(), serviceUUid, uuid, lastWriteData, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            if (gatt != null) {
                JL_Log.i("onReliableWriteCompleted device", (gatt.getDevice() != null) ? gatt.getDevice().getName() : "null");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            UUID serviceUUid = null;
            UUID uuid = null;
            // A descriptor without a characteristic leaves both UUIDs null in the
            // onBleNotificationStatus call.
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            if (characteristic != null) {
                uuid = characteristic.getUuid();
                serviceUUid = characteristic.getService().getUuid();
            }

            JL_Log.i("onDescriptorWrite UUID", (uuid != null) ? uuid.toString() : "");
            onBleNotificationStatus(gatt.getDevice(), serviceUUid, uuid, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Only a successful change alters the block size; queued chunks cut at the old size
            // are discarded. A failed change reports the unchanged size with its status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                WRITE_DATA_BLOCK_SIZE = (mtu - 3);
                dataQueue.clear();
            }
            JL_Log.e(TAG, "--onMtuChanged-- " + "WRITE_DATA_BLOCK_SIZE : " + WRITE_DATA_BLOCK_SIZE);
            onBleDataBlockChanged(gatt.getDevice(), WRITE_DATA_BLOCK_SIZE, status);
        }
    };
}
