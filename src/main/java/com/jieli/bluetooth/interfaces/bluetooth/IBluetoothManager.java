/*
 * Declares the manager the app drives: listeners, adapter on/off, scanning, connecting by device
 * or by classic profiles, the history and address-mapping store, and the command path. On that
 * path, sendCommandAsync reports through a CommandCallback, and DataHandler calls back into this
 * interface to move frames.
 */
package com.jieli.bluetooth.interfaces.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.HistoryBluetoothDevice;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.IActionCallback;

import java.util.ArrayList;
import java.util.List;

public interface IBluetoothManager {
    boolean addEventListener(IBluetoothEventListener eventListener);

    boolean removeEventListener(IBluetoothEventListener eventListener);

    void configure(BluetoothOption option);

    boolean isBluetoothEnabled();

    boolean openOrCloseBluetooth(boolean bOpen);

    int scan(int timeoutMs);

    int scan(int type, int timeoutMs);

    int stopScan();

    boolean isConnectedByProfile(BluetoothDevice device);

    void startConnectByBreProfiles(BluetoothDevice device);

    boolean disconnectByProfiles(BluetoothDevice device);

    boolean fastConnect();

    void disconnect();

    ArrayList<BluetoothDevice> getFoundedBluetoothDevices();

    void connect(BluetoothDevice device);

    void disconnect(BluetoothDevice device);

    List<HistoryBluetoothDevice> getHistoryBluetoothDeviceList();

    void clearHistoryDeviceRecord();

    void removeHistoryDevice(HistoryBluetoothDevice historyBluetoothDevice, IActionCallback<HistoryBluetoothDevice> callback);

    String getMappedDeviceAddress(String deviceAddr);

    void synchronizationBtDeviceStatus();

    int unPair(BluetoothDevice device);

    BluetoothDevice getConnectedDevice();

    /**
     * DataHandler writes each packed frame here, addressed to getConnectedDevice(), and treats
     * false as a failed send that fails the command's callback.
     */
    boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    /**
     * DataHandler hands every completed received frame here, replies included, before it matches
     * replies to waiting commands.
     */
    void receiveDataFromDevice(BluetoothDevice device, byte[] data);

    void errorEventCallback(BaseError baseError);

    /**
     * The timeout is for the reply wait; DataHandler uses 3000 ms when it gets zero or less.
     */
    void sendCommandAsync(CommandBase command, int timeoutMs, CommandCallback commandCallback);

    void sendData(CommandBase command, byte[] data);

    void sendCommandResponse(CommandBase command);
}
