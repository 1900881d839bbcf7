package com.jieli.bluetooth.tool;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jieli.bluetooth.bean.HistoryBluetoothDevice;
import com.jieli.bluetooth.utils.BluetoothUtil;
import com.jieli.bluetooth.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The remembered addresses, kept in shared preferences: the last BLE device (for fast connect),
 * the BLE/EDR pairs of each device (both ways), the connected-device history, and the priority
 * saved while an update changes it (-1 when none is saved).
 */
public class DeviceAddrManager {
    private static final String PREFS = "jl_bluetooth_addr";
    private static final String KEY_CACHE_BLE = "cache_ble_addr";
    private static final String KEY_HISTORY = "history";
    private static final String KEY_PRIORITY = "cache_priority";
    private static final String KEY_MAP = "map_";
    private static volatile DeviceAddrManager instance;
    private final List<HistoryBluetoothDevice> history = new ArrayList<>();

    private DeviceAddrManager() {
        // History is saved as comma-joined addresses; empty pieces are skipped, so "" or "a,,b"
        // give zero and two records.
        String saved = prefs().getString(KEY_HISTORY, "");
        for (String addr : saved.split(",")) {
            if (!TextUtils.isEmpty(addr)) history.add(new HistoryBluetoothDevice(addr));
        }
    }

    public static DeviceAddrManager getInstance() {
        if (instance == null) {
            synchronized (DeviceAddrManager.class) {
                if (instance == null) instance = new DeviceAddrManager();
            }
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return CommonUtil.getMainContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getCacheBleDeviceAddr() {
        // null when none is saved.
        return prefs().getString(KEY_CACHE_BLE, null);
    }

    public void saveBleAddress(String bleAddr) {
        prefs().edit().putString(KEY_CACHE_BLE, bleAddr).apply();
    }

    /**
     * Remembers the device (or, for a classic device, its BLE side) for fast connect.
     */
    public void saveCacheBleDeviceAddr(BluetoothDevice device) {
        if (device == null) return;
        // A classic device is saved by its paired BLE address; with no pair known, nothing is
        // saved.
        String addr = BluetoothUtil.isBleDevice(device) ? device.getAddress() : getDeviceAddr(device.getAddress());
        if (!TextUtils.isEmpty(addr)) saveBleAddress(addr);
    }

    /**
     * Adds the device (by its BLE address when known) to the history.
     */
    public synchronized void saveBluetoothDeviceAddr(BluetoothDevice device) {
        if (device == null) return;
        String addr = device.getAddress();
        // A classic address is swapped for its BLE address only when a pair is known; otherwise
        // the EDR address itself goes in.
        if (!BluetoothUtil.isBleDevice(device) && !TextUtils.isEmpty(getDeviceAddr(addr))) addr = getDeviceAddr(addr);
        // Addresses already present are skipped, so the history keeps first-seen order without
        // duplicates.
        if (isContains(history, addr) < 0) {
            history.add(new HistoryBluetoothDevice(addr));
            syncHistoryBluetoothDeviceRecord(history);
        }
    }

    public void removeCacheBluetoothDeviceAddr() {
        prefs().edit().remove(KEY_CACHE_BLE).apply();
    }

    /**
     * The other side of a device: the EDR address for a BLE address and the other way round.
     */
    public String getDeviceAddr(String addr) {
        if (TextUtils.isEmpty(addr)) return null;
        // Pairs are stored under "map_" + address in both directions, so one lookup serves either
        // side.
        return prefs().getString(KEY_MAP + addr, null);
    }

    /**
     * Pairs a BLE and an EDR address. Result 1 saved, 2 the EDR address was paired with another BLE
     * address (given by getReplaceBleAddr), now replaced, 0 nothing to save.
     */
    public SaveAddrResult putDeviceAddr(String bleAddr, String edrAddr) {
        if (TextUtils.isEmpty(bleAddr) || TextUtils.isEmpty(edrAddr)) return new SaveAddrResult(0, null);
        String oldBle = getDeviceAddr(edrAddr);
        SharedPreferences.Editor editor = prefs().edit();
        // The old BLE address's entry is removed, so it no longer points at this EDR address.
        if (!TextUtils.isEmpty(oldBle) && !oldBle.equals(bleAddr)) editor.remove(KEY_MAP + oldBle);
        editor.putString(KEY_MAP + bleAddr, edrAddr).putString(KEY_MAP + edrAddr, bleAddr).apply();
        // Example: with E paired to B1, putDeviceAddr(B2, E) gives 2 and B1; putDeviceAddr(B1, E)
        // then would give 1.
        boolean replaced = !TextUtils.isEmpty(oldBle) && !oldBle.equals(bleAddr);
        return new SaveAddrResult(replaced ? 2 : 1, replaced ? oldBle : null);
    }

    public void removeDeviceAddr(String addr) {
        String other = getDeviceAddr(addr);
        // Both directions of the pair go in one apply.
        SharedPreferences.Editor editor = prefs().edit().remove(KEY_MAP + addr);
        if (!TextUtils.isEmpty(other)) editor.remove(KEY_MAP + other);
        editor.apply();
    }

    public synchronized List<HistoryBluetoothDevice> getCacheBleDeviceList() {
        // This is the live list: changes show at once, but reach storage only through
        // syncHistoryBluetoothDeviceRecord.
        return history;
    }

    public int isContains(List<HistoryBluetoothDevice> list, String addr) {
        // -1 for a null list or address, or no match.
        if (list == null || addr == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            if (addr.equals(list.get(i).getAddress())) return i;
        }
        return -1;
    }

    public synchronized void syncHistoryBluetoothDeviceRecord(List<HistoryBluetoothDevice> list) {
        // Passing the live list itself skips the copy; clearing it first would empty it before
        // addAll.
        if (list != history) {
            history.clear();
            if (list != null) history.addAll(list);
        }
        StringBuilder sb = new StringBuilder();
        for (HistoryBluetoothDevice record : history) {
            if (sb.length() > 0) sb.append(',');
            sb.append(record.getAddress());
        }
        prefs().edit().putString(KEY_HISTORY, sb.toString()).apply();
    }

    public synchronized void clearHistoryDeviceList() {
        history.clear();
        prefs().edit().remove(KEY_HISTORY).apply();
    }

    public int getCacheBluetoothPriority() {
        // -1 when no priority is saved.
        return prefs().getInt(KEY_PRIORITY, -1);
    }

    public void setCacheBluetoothPriority(int priority) {
        prefs().edit().putInt(KEY_PRIORITY, priority).apply();
    }

    /**
     * Whether an update keeps to the BLE link instead of moving to classic: nothing in this app sets
     * that, so never.
     */
    public boolean isChangeBleForUpgrade() {
        return false;
    }

    /**
     * The virtual address handed to the speaker for paired-flag 1 advertisements: this app hands
     * none, so null.
     */
    public byte[] getCachePhoneVirtualAddress() {
        return null;
    }

    public static class SaveAddrResult {
        private final int result;
        private final String replaceBleAddr;

        SaveAddrResult(int result, String replaceBleAddr) {
            this.result = result;
            this.replaceBleAddr = replaceBleAddr;
        }

        public int getResult() {
            return result;
        }

        public String getReplaceBleAddr() {
            return replaceBleAddr;
        }
    }
}
