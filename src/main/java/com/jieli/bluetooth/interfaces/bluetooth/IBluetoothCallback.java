/*
 * Declares what the Bluetooth operation layer reports to the callback given to
 * IBluetoothOperation.registerBluetoothCallback. That covers every IBluetoothEventListener event
 * plus link-level results: GATT service discovery, notification enabling, write status and
 * incoming notifications for BLE, incoming SPP bytes, UUID discovery and raw connection status for
 * BLE and classic links.
 */
package com.jieli.bluetooth.interfaces.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import java.util.List;
import java.util.UUID;

/**
 * The listener events plus the low-level link events, from the Bluetooth operation to its manager.
 */
public interface IBluetoothCallback extends IBluetoothEventListener {
    void onBleServiceDiscovery(BluetoothDevice device, int status, List<BluetoothGattService> services);

    void onBleDataBlockChanged(BluetoothDevice device, int block, int status);

    void onSppDataNotification(BluetoothDevice device, byte[] data);

    void onBleNotificationStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, boolean bEnabled);

    /**
     * The written bytes come back with the status, so a result can be tied to the write that
     * caused it.
     */
    void onBleWriteStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] value, int status);

    void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data);

    void onBleConnection(BluetoothDevice device, int status);

    void onDeviceUuidsDiscovery(BluetoothDevice device, ParcelUuid[] uuids);

    void onBtDeviceConnectStatus(BluetoothDevice device, int status);
}
