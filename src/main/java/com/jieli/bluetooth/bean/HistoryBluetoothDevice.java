package com.jieli.bluetooth.bean;

import java.util.Objects;

/**
 * One connected device remembered in the history, by its BLE address; equal by address.
 */
public class HistoryBluetoothDevice {
    /**
     * address has no setter, so once an object is in a set or map its hash code does not change.
     */
    private String address;

    public HistoryBluetoothDevice(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        // equals and hashCode use only address, so two records with the same address count as one.
        // Two null addresses are equal.
        return o instanceof HistoryBluetoothDevice && Objects.equals(address, ((HistoryBluetoothDevice) o).address);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(address);
    }

    @Override
    public String toString() {
        return "HistoryBluetoothDevice{address='" + address + "'}";
    }
}
