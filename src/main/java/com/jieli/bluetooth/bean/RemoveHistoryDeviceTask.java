/*
 * Bundles what one removal needs: the stored record, two BluetoothDevice handles, and the callback
 * that reports on the record. All four fields are final and set once, so a task cannot be
 * retargeted after it is made.
 */
package com.jieli.bluetooth.bean;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.interfaces.IActionCallback;

/**
 * A running "unpair both sides, then forget the record" operation.
 */
public class RemoveHistoryDeviceTask {
    private final HistoryBluetoothDevice historyBluetoothDevice;
    private final BluetoothDevice historyDevice;
    private final BluetoothDevice mappedDevice;
    /**
     * The callback's result type is the history record, so completion reports which entry the
     * removal concerned.
     */
    private final IActionCallback<HistoryBluetoothDevice> callback;

    /**
     * Arguments are stored as given without checks, so any of them may be null.
     */
    public RemoveHistoryDeviceTask(HistoryBluetoothDevice historyBluetoothDevice, BluetoothDevice historyDevice,
                                   BluetoothDevice mappedDevice, IActionCallback<HistoryBluetoothDevice> callback) {
        this.historyBluetoothDevice = historyBluetoothDevice;
        this.historyDevice = historyDevice;
        this.mappedDevice = mappedDevice;
        this.callback = callback;
    }

    public HistoryBluetoothDevice getHistoryBluetoothDevice() {
        return historyBluetoothDevice;
    }

    public BluetoothDevice getHistoryDevice() {
        return historyDevice;
    }

    public BluetoothDevice getMappedDevice() {
        return mappedDevice;
    }

    public IActionCallback<HistoryBluetoothDevice> getCallback() {
        return callback;
    }

    @Override
    public String toString() {
        // The callback is left out, so logging a task prints only the record and the two devices.
        return "RemoveHistoryDeviceTask{historyBluetoothDevice=" + historyBluetoothDevice + ", historyDevice=" + historyDevice
                + ", mappedDevice=" + mappedDevice + '}';
    }
}
