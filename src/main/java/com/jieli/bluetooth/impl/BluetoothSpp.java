/*
 * Manages one classic Bluetooth SPP (RFCOMM) link at a time on top of the profile layer.
 * connectSPPDevice maps the device to its classic counterpart, then either queues bonding and
 * resumes in onBondStatus or opens the socket on a ConnectionThread. On success a
 * ReceiveDataThread reads the input stream and passes each chunk to onSppDataNotification, while
 * writeDataToSppDevice writes to the output stream. State reports go through notifySppState, which
 * calls onSppStatus and clears connectingDevice and connectedDevice by status, except for
 * lastDevice, whose failure or disconnect instead calls disconnectByProfiles. disconnectSPPDevice
 * closes the socket and streams and is also called from both threads on failure or end of reading.
 */
package com.jieli.bluetooth.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.jieli.bluetooth.constant.BluetoothConstant;
import com.jieli.bluetooth.tool.DeviceAddrManager;
import com.jieli.bluetooth.utils.BluetoothUtil;
import com.jieli.bluetooth.utils.JL_Log;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 描述: SPP 基础类.
 */
public abstract class BluetoothSpp extends BluetoothBreProfiles {
    /**
     * True only between an accepted tryToPair and the final bond broadcast or a disconnect;
     * onBondStatus ignores broadcasts while it is false.
     */
    private boolean needConnectSpp; // 后续有一种情况是需要连接SPP的，例如 通过BLE创建的有配对过程的连接
    /**
     * Set only once the socket has connected; writes are accepted only for this device.
     */
    private BluetoothDevice connectedDevice;
    private BluetoothDevice connectingDevice;
    /**
     * A previously connected device being replaced; its state reports are routed to
     * disconnectByProfiles instead of onSppStatus.
     */
    private BluetoothDevice lastDevice;

    /**
     * The socket and streams are set by ConnectionThread and cleared by disconnectSPPDevice.
     */
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private ConnectionThread connectionThread;
    private ReceiveDataThread receiveThread;

    public BluetoothSpp(Context context) {
        super(context);
    }

    @Override
    protected void finalize() {
        super.finalize();
    }


    @Override
    protected void onAdapterStatus(boolean bEnabled, boolean bHasBle) {
        super.onAdapterStatus(bEnabled, bHasBle);
        // When the adapter turns off, both device fields are forgotten without closing the socket
        // or reporting a state.
        if (bEnabled) {
            return;
        }
        connectingDevice = null;
        connectedDevice = null;
    }

    public BluetoothDevice getLastDevice() {
        return lastDevice;
    }

    public void setLastDevice(BluetoothDevice device) {
        lastDevice = device;
    }


    protected boolean isNeedConnectSpp() {
        return needConnectSpp;
    }

    public boolean isSppConnecting() {
        JL_Log.i(TAG, "-isSppConnecting- mConnectingSppDevice : " + connectingDevice);
        return connectingDevice != null;
    }

    public BluetoothDevice getSppConnectingDevice() {
        return connectingDevice;
    }

    public void setConnectingSppDevice(BluetoothDevice connectingDevice) {
        this.connectingDevice = connectingDevice;
    }

    /**
     * 建立spp链接，需要先配对
     *
     * @param device 蓝牙设备
     */
    @Override
    public synchronized void connectSPPDevice(BluetoothDevice device) {
        if (isDeviceScanning()) {
            stopDeviceScan();
        }
        // Reconnecting to A while A is connected reports 4; connecting B while A is connected sets
        // lastDevice to A, and disconnecting A then calls notifySppState(A, 0), which matches
        // lastDevice and calls disconnectByProfiles(A).
        if (connectedDevice != null) {
            if (BluetoothUtil.deviceEquals(connectedDevice, device)) {
                JL_Log.i(TAG, "-connectSPPDevice- connecting, mConnectedDevice : " + connectedDevice.getName());
                notifySppState(device, 4);
                return;
            } else {
                // 先执行断开，再执行连接
                lastDevice = connectedDevice;
                disconnectSPPDevice(connectedDevice);
            }
        }

        // A repeated request for the device being connected only reports 3.
        if (BluetoothUtil.deviceEquals(connectingDevice, device)) {
            JL_Log.i(TAG, "-connectSPPDevice- CONNECTION_CONNECTING ");
            notifySppState(device, 3);
            return;
        }
        BluetoothDevice connectDevice = getCacheEdrDevice(device);
        JL_Log.i(TAG, "-connectSPPDevice- device : " + (connectDevice == null ? "null" : connectDevice.getName()));
        // A null or BLE result of the mapping reports 2 and stops.
        if (connectDevice == null || BluetoothUtil.isBleDevice(connectDevice)) {
            JL_Log.w(TAG, "-connectSPPDevice- ret : false....... ");
            notifySppState(connectDevice, 2);
            return;
        }
        boolean isPaired = isPaired(connectDevice);
        JL_Log.i(TAG, "-connectSPPDevice- isPaired : " + isPaired);
        // Unpaired: bonding is queued and connectingDevice is set so that onBondStatus recognises
        // the bond result and opens the socket then.
        if (!isPaired) {
            needConnectSpp = tryToPair(connectDevice);
            JL_Log.i(TAG, "-connect spp- pair ret : " + needConnectSpp);
            if (!needConnectSpp) {
                notifySppState(connectDevice, 2);
            } else {
                connectingDevice = connectDevice;
            }
        } else {
            startConnection(connectDevice);
        }
    }

    protected BluetoothDevice getConnectedSPPDevice() {
        return connectedDevice;
    }

    /**
     * 断开spp链接
     *
     * @param device 蓝牙设备
     * @return true : 断开成功
     */
    @Override
    public synchronized boolean disconnectSPPDevice(BluetoothDevice device) {
        JL_Log.i(TAG, "-disconnectSPPDevice- device : " + (device == null ? "null" : device.getName()));
        // Null disconnects whatever is connected; a non-null device other than the connected one
        // returns false and changes nothing.
        if (device != null && !BluetoothUtil.deviceEquals(device, connectedDevice)) {
            return false;
        }

        if (isDeviceScanning()) {
            stopDeviceScan();
        }
        // Abandons a pending bond-then-connect so a later bond broadcast does not open a socket.
        if (needConnectSpp) {
            needConnectSpp = false;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            socket = null;
        }
        // The reader of the closed socket is no longer the link's; the next connection starts its
        // own.
        receiveThread = null;
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            inputStream = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            outputStream = null;
        }
        if (connectingDevice != null) {
            connectingDevice = null;
        }
        // A connecting device is cleared silently; only a connected device gets a state-0 report.
        if (connectedDevice != null) {
            notifySppState(connectedDevice, 0);
            connectedDevice = null;
        }
        return true;
    }

    /**
     * 发送数据到spp设备
     *
     * @param device 蓝牙设备
     * @param data   发送的数据
     * @return true : 发送成功
     */
    @Override
    public synchronized boolean writeDataToSppDevice(BluetoothDevice device, byte[] data) {
        // Runs on the caller's thread under the object lock, so disconnectSPPDevice cannot close
        // the stream during a write.
        if (data == null) {
            JL_Log.w(TAG, "-writeDataToSppDevice- data is null.");
            return false;
        }

        if (!BluetoothUtil.deviceEquals(device, this.connectedDevice)) {
            JL_Log.w(TAG, "-writeDataToSppDevice- device not equals.");
            return false;
        }

        if (outputStream == null) {
            JL_Log.w(TAG, "-writeDataToSppDevice- bluetoothOutputStream is null.");
            return false;
        }
        try {
            outputStream.write(data);
            return true;
        } catch (Exception e) {
            JL_Log.w(TAG, "-writeDataToSppDevice- have an exception : " + e.toString());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A no-op while a reader exists; disconnectSPPDevice clears the field so the next connection
     * gets a fresh reader.
     */
    private void startReceiveThread() {
        if (receiveThread == null) {
            receiveThread = new ReceiveDataThread();
            receiveThread.start();
        }
    }

    /**
     * 配对结果
     *
     * @param device 蓝牙设备
     * @param state  配对状态
     */
    @Override
    protected void onBondStatus(BluetoothDevice device, int state) {
        super.onBondStatus(device, state);
        JL_Log.w(TAG, "spp -onBondStatus- device : " + BluetoothUtil.printBtDeviceInfo(device) + ", status : " + state
                + ",isNeedConnectSpp : " + needConnectSpp + ", mConnectingSppDevice : " + BluetoothUtil.printBtDeviceInfo(connectingDevice));
        // Bond broadcasts are ignored for null or BLE devices and whenever no bond-then-connect is
        // pending.
        if (device == null || BluetoothUtil.isBleDevice(device) || !needConnectSpp) return;

        //排除不是连接的设备，例如不在配对SPP的时候，收到了一个配对信号
        if (!BluetoothUtil.deviceEquals(connectingDevice, device)) {
            return;
        }
        if (state == BluetoothDevice.BOND_BONDED) { //配对完成
            needConnectSpp = false;
            startConnection(device);
        } else if (state == BluetoothDevice.BOND_NONE) {//配对失败
            needConnectSpp = false;
            disconnectBLEDevice(getRemoteDevice(DeviceAddrManager.getInstance().getDeviceAddr(device.getAddress())));
            notifySppState(device, 2);
        }
    }


    private void startConnection(BluetoothDevice device) {
        JL_Log.i(TAG, "-startConnectSpp- device : " + (device == null ? "null" : device.getName()) + ", mConnectionThread : " + connectionThread);
        if (device == null) {
            return;
        }
        // Only one connection thread at a time; a request while one runs is dropped without a
        // report.
        if (connectionThread == null || !connectionThread.running) {
            connectingDevice = device;
            connectionThread = new ConnectionThread(device);
            connectionThread.start();
        }
    }

    private void notifySppState(BluetoothDevice device, int status) {
        // For lastDevice only 2 and 0 have an effect, disconnectByProfiles, and the connecting and
        // connected fields are left as they are.
        if (lastDevice != null && BluetoothUtil.deviceEquals(device, lastDevice)) {
            JL_Log.i(TAG, "-notifySppState- mLastDevice \uFF1A " + lastDevice.getName());
            if (status == 2 || status == 0) {
                disconnectByProfiles(lastDevice);
            }
            return;
        }
        JL_Log.i(TAG, "-notifySppState- status \uFF1A " + status);
        onSppStatus(device, status);
        // 处理设备状态过程
        if (status != 3) {
            connectingDevice = null;
        }
        if (status == 0 || status == 2) {
            connectedDevice = null;
        }
    }

    private class ConnectionThread extends Thread {
        private boolean running;
        private BluetoothDevice device;

        private ConnectionThread(BluetoothDevice device) {
            super("ConnectionThread");
            this.device = device;
        }


        @Override
        public synchronized void run() {
            JL_Log.i(TAG, "spp connect start. mDevice : " + BluetoothUtil.printBtDeviceInfo(device));
            if (device != null) {
                // 0 : 连接成功, 2 : 连接失败
                int connectState = 2;
                try {
                    running = true;
                    connectingDevice = device;
                    notifySppState(device, 3);
                    socket = device.createRfcommSocketToServiceRecord(BluetoothConstant.UUID_SPP);
                    // Blocks until the RFCOMM channel opens or throws, in which case connectState
                    // stays 2.
                    socket.connect();
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    connectState = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    JL_Log.e(TAG, "spp connect occurred exception : " + e.getMessage());
                } finally {
                    running = false;
                    // Cleared on both success and failure so startConnection can start a new
                    // thread.
                    connectionThread = null;
                }
                if (connectState != 0) {
                    JL_Log.e(TAG, "spp connect failed.");
                    // disconnectSPPDevice(null) closes a socket left half-open before the failure
                    // is reported.
                    disconnectSPPDevice(null);
                    notifySppState(device, connectState);
                    return;
                }
                JL_Log.i(TAG, "spp connect ok.");
                // Set before reporting 1 so writes are accepted as soon as listeners learn of the
                // link.
                connectedDevice = device;
                notifySppState(device, 1);
                startReceiveThread();
            }
            JL_Log.i(TAG, "ConnectionThread exit");
        }
    }

    private class ReceiveDataThread extends Thread {
        // The stream of the connection this thread was started for, not that of a later one.
        private final InputStream in = inputStream;

        public ReceiveDataThread() {
            super("ReceiveDataThread");
        }

        @Override
        public void run() {
            JL_Log.i(TAG, "ReceiveDataThread start.");
            // Each read delivers at most 4096 bytes, passed on as a fresh copy of exactly the
            // bytes read.
            byte[] buffer = new byte[4096];
            while (true) {
                try {
                    int length = in.read(buffer);
                    // A read of zero or fewer bytes waits 30 ms and reads again.
                    if (length <= 0) {
                        Thread.sleep(30);
                    } else {
                        byte[] data = new byte[length];
                        System.arraycopy(buffer, 0, data, 0, length);
                        // The device passed is whichever connectedDevice holds at the time of the
                        // read.
                        onSppDataNotification(connectedDevice, data);
                    }
                } catch (Exception e) {
                    JL_Log.e(TAG, "-ReceiveDataThread- have an exception : " + e.toString());
                    e.printStackTrace();
                    break;
                }
                // Clearing inputStream in disconnectSPPDevice ends the loop once the current read
                // returns.
                if (inputStream == null) {
                    break;
                }
            }
            // Ending the read loop, by an error or by the stream being cleared, disconnects SPP
            // and reports state 0, unless disconnectSPPDevice already let this thread go: then the
            // link may belong to a newer connection.
            synchronized (BluetoothSpp.this) {
                if (receiveThread == this) {
                    disconnectSPPDevice(null);
                }
            }
            JL_Log.i(TAG, "ReceiveDataThread exit");
        }

    }

    private class BluetoothSerialReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (TextUtils.isEmpty(action) || device == null) {
                return;
            }
            switch (action) {
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    JL_Log.i(TAG, "BluetoothSerialReceiver: ACTION_ACL_CONNECTED, device : " + BluetoothUtil.printBtDeviceInfo(device));
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    JL_Log.i(TAG, "BluetoothSerialReceiver: ACTION_ACL_DISCONNECTED, device : " + BluetoothUtil.printBtDeviceInfo(device));
                    break;
            }
        }
    }
}
