package com.jieli.bluetooth.constant;

import java.util.UUID;

/**
 * The speaker's links. Over BLE the protocol runs on one GATT service: the phone writes frames to
 * UUID_WRITE and the speaker notifies its frames on UUID_NOTIFICATION. These three UUIDs are this
 * project's own choice; UUID_SPP is the standard serial port profile.
 */
public class BluetoothConstant {
    /**
     * UUID_WRITE and UUID_NOTIFICATION share this base and differ only in the first group.
     */
    public static final UUID UUID_SERVICE = UUID.fromString("5a3c0000-2b1e-4f7d-9c61-0e5b7d4a9f10");
    public static final UUID UUID_WRITE = UUID.fromString("5a3c0001-2b1e-4f7d-9c61-0e5b7d4a9f10");
    public static final UUID UUID_NOTIFICATION = UUID.fromString("5a3c0002-2b1e-4f7d-9c61-0e5b7d4a9f10");
    /**
     * The standard serial port profile UUID, for the classic RFCOMM link.
     */
    public static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
