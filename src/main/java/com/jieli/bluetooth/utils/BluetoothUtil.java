/*
 * Small Bluetooth helpers: listing connected devices, matching a device with its mapped BLE/EDR
 * counterpart through DeviceAddrManager, formatting addresses, numbering commands and wrapping
 * data in a data command. The matching helpers depend on the address map and history list that
 * DeviceAddrManager holds.
 */
package com.jieli.bluetooth.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;

import com.jieli.bluetooth.bean.HistoryBluetoothDevice;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.command.DataCmd;
import com.jieli.bluetooth.bean.parameter.DataParam;
import com.jieli.bluetooth.tool.DeviceAddrManager;

import java.util.ArrayList;
import java.util.List;

public class BluetoothUtil {
    /**
     * Shared one-byte counter owned by autoIncSN; it starts at 0, so the first number handed out
     * is 1.
     */
    private static int sn;

    public static String printBtDeviceInfo(BluetoothDevice device) {
        if (device == null) return "null";
        return "[" + device.getName() + ", " + device.getAddress() + ", type " + device.getType() + "]";
    }

    /**
     * The devices the system has connected: over GATT, or bonded and connected.
     */
    public static List<BluetoothDevice> getSystemConnectedBtDeviceList() {
        List<BluetoothDevice> list = new ArrayList<>();
        Context context = CommonUtil.getMainContext();
        BluetoothManager manager = context == null ? null : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            // GATT devices come first; bonded devices are then appended only when connected and
            // not already present, since BluetoothDevice equality is by address.
            list.addAll(manager.getConnectedDevices(BluetoothProfile.GATT));
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.getBondedDevices() != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (device.isConnected() && !list.contains(device)) list.add(device);
            }
        }
        return list;
    }

    /**
     * The history record's device for this device or for its mapped BLE/EDR counterpart, or null.
     */
    public static BluetoothDevice findDeviceFromHistoryList(BluetoothDevice device) {
        if (device == null) return null;
        DeviceAddrManager manager = DeviceAddrManager.getInstance();
        List<HistoryBluetoothDevice> history = manager.getCacheBleDeviceList();
        String mapped = manager.getDeviceAddr(device.getAddress());
        // Records are checked in history order, and the first that matches either address wins.
        for (HistoryBluetoothDevice record : history) {
            // A direct match returns the caller's own object rather than a new one.
            if (record.getAddress().equals(device.getAddress())) return device;
            if (!TextUtils.isEmpty(mapped) && record.getAddress().equals(mapped)) {
                // The mapped address becomes a device from the default adapter.
                return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mapped);
            }
        }
        return null;
    }

    public static boolean isBleDevice(BluetoothDevice device) {
        // Only pure LE devices count; dual-mode devices report a different type and give false.
        return device != null && device.getType() == BluetoothDevice.DEVICE_TYPE_LE;
    }

    public static boolean deviceEquals(BluetoothDevice a, BluetoothDevice b) {
        return a != null && b != null && a.getAddress().equals(b.getAddress());
    }

    /**
     * The same device, or b is a's mapped BLE/EDR counterpart.
     */
    public static boolean isMatchDevice(BluetoothDevice a, BluetoothDevice b) {
        if (deviceEquals(a, b)) return true;
        if (a == null || b == null) return false;
        // Only a's mapping is looked up, so swapping the arguments can change the result.
        return b.getAddress().equals(DeviceAddrManager.getInstance().getDeviceAddr(a.getAddress()));
    }

    /**
     * Six bytes as "AA:BB:CC:DD:EE:FF", in the order given.
     */
    public static String hexDataCovetToAddress(byte[] data) {
        if (data == null || data.length != 6) return null;
        // byte2HexStr gives space-separated uppercase pairs, e.g. {0x0A,0x1B,0x2C,0x3D,0x4E,0x5F}
        // becomes "0A 1B 2C 3D 4E 5F", and the spaces then become colons.
        return CHexConver.byte2HexStr(data, 6).replace(' ', ':');
    }

    /**
     * The next sequence number, one byte, wrapping.
     */
    public static synchronized int autoIncSN() {
        // The mask wraps 255 + 1 to 0, so after 255 the next number is 0.
        sn = (sn + 1) & 0xFF;
        return sn;
    }

    /**
     * A data command carrying data for the command's opcode (as its sub-op).
     */
    public static DataCmd createDataCmd(CommandBase command, byte[] data) {
        if (command == null || data == null) return null;
        DataParam param = new DataParam(data);
        // The wrapped command's id becomes the data command's sub-op.
        param.setXmOpCode(command.getId());
        return new DataCmd(param);
    }
}
