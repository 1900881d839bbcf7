/*
 * Declares the app-facing events, registered through IBluetoothManager.addEventListener.
 * IBluetoothCallback extends it, so the operation layer raises these same events alongside its
 * link-level ones.
 */
package com.jieli.bluetooth.interfaces.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;

/**
 * The protocol layer's events for the app. Connection status: 0 disconnected, 1 connected,
 * 2 failed, 3 connecting, 4 already connected.
 */
public interface IBluetoothEventListener {
    void onAdapterStatus(boolean bEnabled, boolean bHasBle);

    void onDiscoveryStatus(boolean bBle, boolean bStart);

    void onDiscovery(BluetoothDevice device);

    void onShowDialog(BluetoothDevice device, BleScanMessage bleScanMessage);

    void onBondStatus(BluetoothDevice device, int status);

    void onConnection(BluetoothDevice device, int status);

    void onA2dpStatus(BluetoothDevice device, int status);

    void onHfpStatus(BluetoothDevice device, int status);

    void onSppStatus(BluetoothDevice device, int status);

    /**
     * A device message arrives here already parsed into a CommandBase, while onDeviceData and
     * onDeviceVoiceData carry raw byte arrays.
     */
    void onDeviceCommand(BluetoothDevice device, CommandBase cmd);

    void onDeviceData(BluetoothDevice device, byte[] data);

    void onDeviceVoiceData(BluetoothDevice device, byte[] data);

    void onDeviceVadEnd(BluetoothDevice device);

    /**
     * Takes a BaseError not bound to any single CommandCallback.
     */
    void onError(BaseError error);
}
