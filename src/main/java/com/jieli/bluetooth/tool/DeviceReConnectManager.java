/*
 * Reconnect paths all end in IBluetoothOperation.connectBtDevice on a device built from a checked
 * address or taken from a queue. The address comes either from DeviceAddrManager's cached BLE
 * address or from the stored reconnect address. A queue of bound devices is advanced by link
 * up/down events, one device per link-down event. The needReconnect flag and the update flags are
 * only stored here, for callers to read.
 */
package com.jieli.bluetooth.tool;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothOperation;
import com.jieli.bluetooth.utils.BluetoothUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Reconnects: fast connect to the last BLE device, the update's reconnect to its recorded address,
 * and attaching to BLE devices the system already has connected (one at a time). It also holds the
 * two update-mode flags.
 */
public class DeviceReConnectManager {
    private static volatile DeviceReConnectManager instance;
    private final IBluetoothOperation operation;
    private final List<BluetoothDevice> boundDevices = new ArrayList<>();
    private BluetoothDevice taskDevice;
    private String reconnectAddress;
    /**
     * Set when connect starts a connection; only stopReconnectTask clears it.
     */
    private volatile boolean needReconnect;
    private volatile boolean waitingForUpdate;
    private volatile boolean enterUpdateMode;
    /**
     * Starts true for each new instance.
     */
    private volatile boolean firstReConnect = true;

    private DeviceReConnectManager(IBluetoothOperation operation) {
        this.operation = operation;
    }

    /**
     * A non-null operation that differs from the held one replaces the instance, resetting the
     * queue, address and flags. A null operation returns the existing instance, or builds one
     * holding null.
     */
    public static DeviceReConnectManager getInstance(IBluetoothOperation operation) {
        if (instance == null || (operation != null && instance.operation != operation)) {
            synchronized (DeviceReConnectManager.class) {
                if (instance == null || (operation != null && instance.operation != operation)) {
                    instance = new DeviceReConnectManager(operation);
                }
            }
        }
        return instance;
    }

    public void fastConnectTask() {
        connect(DeviceAddrManager.getInstance().getCacheBleDeviceAddr());
    }

    public void otaFastConnectTask() {
        connect(reconnectAddress);
    }

    /**
     * Empty or malformed addresses are ignored and leave needReconnect unchanged.
     */
    private void connect(String address) {
        if (TextUtils.isEmpty(address) || !BluetoothAdapter.checkBluetoothAddress(address)) return;
        needReconnect = true;
        operation.connectBtDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    public synchronized void addBoundDeviceTask(BluetoothDevice device) {
        // Duplicates, by equals, are skipped, keeping the first arrival's place in the queue.
        if (device != null && !boundDevices.contains(device)) boundDevices.add(device);
    }

    /**
     * After a link came up (true) the queue is done; after one went down (false) the next queued
     * device is tried when nothing is connected or connecting.
     */
    public synchronized void tryToStartBleBondDeviceRecConnect(boolean connected) {
        if (connected) {
            boundDevices.clear();
            taskDevice = null;
            return;
        }
        // taskDevice is cleared first, so checkIsTaskDevice is false unless a new device is
        // started below.
        taskDevice = null;
        if (boundDevices.isEmpty() || operation.getConnectedDevice() != null || operation.isConnecting()) return;
        // The device leaves the queue before the attempt, so each queued device is tried once. A
        // later link-down then moves on to the next one.
        taskDevice = boundDevices.remove(0);
        operation.connectBtDevice(taskDevice);
    }

    public boolean isNeedReconnect() {
        return needReconnect;
    }

    public void stopReconnectTask() {
        needReconnect = false;
    }

    public synchronized boolean checkIsTaskDevice(BluetoothDevice device) {
        return BluetoothUtil.deviceEquals(taskDevice, device);
    }

    public boolean checkIsReconnectDevice(BluetoothDevice device) {
        if (device == null || TextUtils.isEmpty(reconnectAddress)) return false;
        // Matches the address directly or through its stored BLE/EDR pair. For example, a
        // reconnect address recorded as the BLE side matches the paired classic device.
        return reconnectAddress.equals(device.getAddress())
                || reconnectAddress.equals(DeviceAddrManager.getInstance().getDeviceAddr(device.getAddress()));
    }

    public void setReconnectAddress(String reconnectAddress) {
        this.reconnectAddress = reconnectAddress;
    }

    public boolean isWaitingForUpdate() {
        return waitingForUpdate;
    }

    public void setWaitingForUpdate(boolean waitingForUpdate) {
        this.waitingForUpdate = waitingForUpdate;
    }

    public boolean isEnterUpdateMode() {
        return enterUpdateMode;
    }

    public void setEnterUpdateMode(boolean enterUpdateMode) {
        this.enterUpdateMode = enterUpdateMode;
    }

    public boolean isFirstReConnect() {
        return firstReConnect;
    }

    public void setFirstReConnect(boolean firstReConnect) {
        this.firstReConnect = firstReConnect;
    }

    /**
     * Unpairs the reconnect device, so that a fresh pairing can follow.
     */
    public void tryToUnPairReconnectDevice() {
        // Uses the same address check as connect, so nothing happens without a valid reconnect
        // address.
        if (TextUtils.isEmpty(reconnectAddress) || !BluetoothAdapter.checkBluetoothAddress(reconnectAddress)) return;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reconnectAddress);
        if (operation.isPaired(device)) operation.tryToUnPair(device);
    }
}
