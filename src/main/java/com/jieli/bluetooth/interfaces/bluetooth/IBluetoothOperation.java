/*
 * Declares the Bluetooth operation layer under the manager: adapter control, BLE and device scans,
 * BLE GATT links, SPP links, pairing, certification and classic profile links (A2DP/HFP). Results
 * flow back through the IBluetoothCallback registered first via registerBluetoothCallback.
 * DeviceReConnectManager drives reconnects through connectBtDevice and gates them on
 * getConnectedDevice and isConnecting.
 */
package com.jieli.bluetooth.interfaces.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.HistoryBluetoothDevice;
import com.jieli.bluetooth.interfaces.IActionCallback;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The Bluetooth links (scan, BLE, SPP, pairing, classic profiles) under JL_BluetoothManager.
 */
public interface IBluetoothOperation {
    void registerBluetoothCallback(IBluetoothCallback callback);

    void setBluetoothOption(BluetoothOption option);

    void checkBleIsConnected();

    boolean isBluetoothEnabled();

    boolean enableBluetooth();

    boolean disableBluetooth();

    boolean isScanning();

    int startBLEScan(int timeoutMs);

    int startDeviceScan(int timeoutMs);

    int stopBLEScan();

    int stopDeviceScan();

    int isConnectedByProfile(BluetoothDevice device);

    int isConnectedByA2dp(BluetoothDevice device);

    int isConnectedByHfp(BluetoothDevice device);

    void startConnectByBreProfiles(BluetoothDevice device);

    boolean disconnectByProfiles(BluetoothDevice device);

    boolean fastConnect();

    /**
     * DeviceReConnectManager treats a non-null result as a live link and then does not start a
     * queued reconnect.
     */
    BluetoothDevice getConnectedDevice();

    ArrayList<BluetoothDevice> getDiscoveredBluetoothDevices();

    /**
     * The reconnect paths pass a device built from a stored address through the default adapter,
     * so it may not come from a scan.
     */
    void connectBtDevice(BluetoothDevice device);

    void disconnectBtDevice(BluetoothDevice device);

    void removeHistoryDevice(HistoryBluetoothDevice historyBtDevice, IActionCallback<HistoryBluetoothDevice> callback);

    void synchronizationBtDeviceStatus();

    int unPair(BluetoothDevice device);

    int writeDataToBLEDevice(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data);

    boolean writeDataToSppDevice(BluetoothDevice device, byte[] data);

    boolean checkDeviceIsCertify(BluetoothDevice device);

    BluetoothDevice getCacheEdrDevice(BluetoothDevice device);

    boolean disconnectSPPDevice(BluetoothDevice device);

    int startCertifying(BluetoothDevice device);

    void connectEdrDevice(BluetoothDevice device);

    void syncHistoryBtDeviceRecord();

    /**
     * DeviceReConnectManager checks this together with getConnectedDevice, starting a queued
     * reconnect only when both report idle.
     */
    boolean isConnecting();

    BluetoothGatt getDeviceGatt(BluetoothDevice device);

    void connectBLEDevice(BluetoothDevice device);

    int disconnectBLEDevice(BluetoothDevice device);

    boolean isConnectedBLEDevice(BluetoothDevice device);

    BluetoothGatt getConnectedBluetoothGatt();

    void connectSPPDevice(BluetoothDevice device);

    /**
     * DeviceReConnectManager calls tryToUnPair only after this returns true.
     */
    boolean isPaired(BluetoothDevice device);

    int pair(BluetoothDevice device);

    boolean tryToPair(BluetoothDevice device);

    boolean tryToUnPair(BluetoothDevice device);
}
