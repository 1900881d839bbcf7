/*
 * Keeps one DeviceStatus per Bluetooth address in a map owned by a lazily created singleton. Each
 * getter looks the entry up through getDeviceStatus and falls back to false, 0 or null when there
 * is none. Each update goes through obtain, which creates the entry on its first write. An entry
 * lasts until removeDeviceStatus drops it, and callers share the live object held in the map.
 */
package com.jieli.bluetooth.tool;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.DeviceStatus;
import com.jieli.bluetooth.bean.response.TargetInfoResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-device state by address; every method takes a null device (and then knows nothing).
 */
public class DeviceStatusManager {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile DeviceStatusManager instance;
    /**
     * Keyed by the address string, so two BluetoothDevice objects for one address share an entry;
     * every access to the map runs inside a synchronized method.
     */
    private final Map<String, DeviceStatus> statusMap = new HashMap<>();

    public static DeviceStatusManager getInstance() {
        if (instance == null) {
            synchronized (DeviceStatusManager.class) {
                // Checked again under the lock because another thread may have created the
                // instance between the first check and taking the lock.
                if (instance == null) instance = new DeviceStatusManager();
            }
        }
        return instance;
    }

    public synchronized DeviceStatus getDeviceStatus(BluetoothDevice device) {
        return device == null ? null : statusMap.get(device.getAddress());
    }

    public synchronized void removeDeviceStatus(BluetoothDevice device) {
        if (device != null) statusMap.remove(device.getAddress());
    }

    /**
     * A null device gets a fresh status that is never stored, so updates for null are silently
     * dropped.
     */
    private synchronized DeviceStatus obtain(BluetoothDevice device) {
        if (device == null) return new DeviceStatus();
        DeviceStatus status = statusMap.get(device.getAddress());
        if (status == null) {
            status = new DeviceStatus();
            statusMap.put(device.getAddress(), status);
        }
        return status;
    }

    public TargetInfoResponse getDeviceInfo(BluetoothDevice device) {
        DeviceStatus status = getDeviceStatus(device);
        return status == null ? null : status.getTargetInfo();
    }

    public void updateDeviceTargetInfo(BluetoothDevice device, TargetInfoResponse info) {
        obtain(device).setTargetInfo(info);
    }

    /**
     * Only a flag of exactly 1 counts; 0, any other value or no recorded target info gives false.
     */
    public boolean isMandatoryUpgrade(BluetoothDevice device) {
        TargetInfoResponse info = getDeviceInfo(device);
        return info != null && info.getMandatoryUpgradeFlag() == 1;
    }

    public boolean isDoubleBackupUpgrade(BluetoothDevice device) {
        TargetInfoResponse info = getDeviceInfo(device);
        return info != null && info.isSupportDoubleBackup();
    }

    public boolean isEnterLowPowerMode(BluetoothDevice device) {
        DeviceStatus status = getDeviceStatus(device);
        return status != null && status.isEnterLowPowerMode();
    }

    public void updateDeviceIsEnterLowPowerMode(BluetoothDevice device, boolean lowPower) {
        obtain(device).setEnterLowPowerMode(lowPower);
    }

    public boolean isAuthBtDevice(BluetoothDevice device) {
        DeviceStatus status = getDeviceStatus(device);
        return status != null && status.isAuth();
    }

    public void updateDeviceIsAuth(BluetoothDevice device, boolean auth) {
        obtain(device).setAuth(auth);
    }

    public boolean isAuthProgressResult(BluetoothDevice device) {
        DeviceStatus status = getDeviceStatus(device);
        return status != null && status.isAuthProgressResult();
    }

    public void updateAuthProgressResult(BluetoothDevice device, boolean result) {
        obtain(device).setAuthProgressResult(result);
    }

    public int getDeviceConnectStatus(BluetoothDevice device) {
        DeviceStatus status = getDeviceStatus(device);
        // Returns 0 for an unknown or null device, which reads the same as a stored status of 0.
        return status == null ? 0 : status.getConnectStatus();
    }

    public void updateDeviceConnectStatus(BluetoothDevice device, int connectStatus) {
        obtain(device).setConnectStatus(connectStatus);
    }

    public String getReconnectEdrAddress(BluetoothDevice device) {
        DeviceStatus status = getDeviceStatus(device);
        return status == null ? null : status.getReConnectEdrAddress();
    }

    public void updateDeviceReConnectEdrAddress(BluetoothDevice device, String address) {
        obtain(device).setReConnectEdrAddress(address);
    }
}
