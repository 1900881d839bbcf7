package com.jieli.bluetooth.impl;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener;

class EventAdapter implements IBluetoothEventListener {
    public void onAdapterStatus(boolean bEnabled, boolean bHasBle) {}
    public void onDiscoveryStatus(boolean bBle, boolean bStart) {}
    public void onDiscovery(BluetoothDevice device) {}
    public void onShowDialog(BluetoothDevice device, BleScanMessage bleScanMessage) {}
    public void onBondStatus(BluetoothDevice device, int status) {}
    public void onConnection(BluetoothDevice device, int status) {}
    public void onA2dpStatus(BluetoothDevice device, int status) {}
    public void onHfpStatus(BluetoothDevice device, int status) {}
    public void onSppStatus(BluetoothDevice device, int status) {}
    public void onDeviceCommand(BluetoothDevice device, CommandBase cmd) {}
    public void onDeviceData(BluetoothDevice device, byte[] data) {}
    public void onDeviceVoiceData(BluetoothDevice device, byte[] data) {}
    public void onDeviceVadEnd(BluetoothDevice device) {}
    public void onError(BaseError error) {}
}
