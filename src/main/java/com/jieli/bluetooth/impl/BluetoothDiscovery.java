/*
 * Holds the adapter, runs BLE and classic scans, loads the native auth library, and passes each
 * Bluetooth event to the registered callbacks. Both scans fill one shared discovered-device list.
 * BLE results that pass the option's advertisement filter, and classic found devices that are not
 * BLE, are each added once, and each new entry raises onDiscovery. Each scan stops itself after a
 * timeout posted to the main handler, or earlier through its stop method; adapter-off and
 * discovery-finished broadcasts also clear the scan flags. The protected on* hooks are the points
 * layers above override; here each forwards to every callback.
 */
package com.jieli.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;

import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothOperation;
import com.jieli.bluetooth.utils.BluetoothUtil;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.bluetooth.utils.JL_Log;
import com.jieli.bluetooth.utils.ParseDataUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The root of the Bluetooth operation: the adapter, BLE and classic scans, the native auth library,
 * and the event hooks that the layers above override and that end here, handed to the registered
 * callbacks.
 */
public abstract class BluetoothDiscovery implements IBluetoothOperation {
    /** the JNI library holding BluetoothOperationImpl's auth natives (stubs/native) */
    private static final String AUTH_LIBRARY = "btauth";
    /**
     * Static, so it is shared by every instance loaded by the same class loader, and guarded by
     * the class lock in loadLibrariesOnce.
     */
    private static boolean librariesLoaded;

    /**
     * A per-instance log tag holding the runtime subclass's simple name.
     */
    protected String TAG = getClass().getSimpleName();
    protected BluetoothOption mBluetoothOption;
    protected BluetoothAdapter mBluetoothAdapter;
    protected BluetoothDevice mConnectingDevice;

    /**
     * Copy-on-write, so the dispatch loops can iterate while callbacks are added elsewhere without
     * locking.
     */
    private final List<IBluetoothCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Every read and write of this list locks on the list itself.
     */
    private final ArrayList<BluetoothDevice> discoveredDevices = new ArrayList<>();
    private BroadcastReceiver adapterReceiver;
    /**
     * Volatile so isScanning sees updates from any thread; the stop methods, the scan-failure
     * callback and the adapter broadcasts clear these flags.
     */
    private volatile boolean bleScanning;
    private volatile boolean deviceScanning;
    /**
     * Held as fields so the same Runnable instance can be removed from the main handler; a fresh
     * lambda on each call could not be cancelled.
     */
    private final Runnable stopBleScanTask = this::stopBLEScan;
    private final Runnable stopDeviceScanTask = this::stopDeviceScan;

    public BluetoothDiscovery(Context context) {
        // The context is stored before the receiver registers, because registration reads it back
        // through getMainContext.
        CommonUtil.setMainContext(context);
        // getDefaultAdapter returns null on hardware without Bluetooth, and most methods below
        // check for that.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        registerAdapterReceiver();
    }

    /**
     * Loads a library with the loader given, or System.loadLibrary.
     */
    public interface LibraryLoader {
        /**
         * Receives the bare library name, without a platform prefix or suffix.
         */
        void loadLibrary(String name);
    }

    /**
     * Loads the auth library once per class loader. A native library binds to the first class loader
     * that loads it; a second loader of these classes (a test runner's new sandbox, for one) loads
     * its own copy of the file.
     */
    protected static synchronized void loadLibrariesOnce(LibraryLoader loader) {
        // Later calls return at once, whatever loader they pass.
        if (librariesLoaded) return;
        if (loader != null) {
            // An error from the given loader propagates and leaves the flag unset, so a later call
            // tries again.
            loader.loadLibrary(AUTH_LIBRARY);
        } else {
            try {
                System.loadLibrary(AUTH_LIBRARY);
            } catch (UnsatisfiedLinkError e) {
                // Only the error about a library already loaded by another class loader is
                // recovered; any other link error, or one with no message, is rethrown.
                if (e.getMessage() == null || !e.getMessage().contains("another classloader")) throw e;
                // System.load takes an absolute path, so the temporary copy is loaded by its path.
                System.load(copyOfLibrary().getAbsolutePath());
            }
        }
        librariesLoaded = true;
    }

    private static File copyOfLibrary() {
        // mapLibraryName adds the platform's prefix and suffix, for example libbtauth.so on Linux.
        String fileName = System.mapLibraryName(AUTH_LIBRARY);
        // Searches the java.library.path entries in order and copies the first matching file.
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File file = new File(dir, fileName);
            if (!file.isFile()) continue;
            try {
                File copy = File.createTempFile(AUTH_LIBRARY, fileName);
                // deleteOnExit removes the copy when the JVM exits normally.
                copy.deleteOnExit();
                Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return copy;
            } catch (IOException e) {
                // A failed copy is rethrown as UnsatisfiedLinkError, so callers see one error type
                // for every load failure.
                throw new UnsatisfiedLinkError("cannot copy " + file + ": " + e.getMessage());
            }
        }
        // Reached when no path entry holds the file.
        throw new UnsatisfiedLinkError("no " + fileName + " in java.library.path");
    }

    @Override
    protected void finalize() {
        // Unregisters the adapter receiver at most once, since the field is cleared after the
        // first call.
        if (adapterReceiver != null) {
            CommonUtil.getMainContext().unregisterReceiver(adapterReceiver);
            adapterReceiver = null;
        }
    }

    @Override
    public void registerBluetoothCallback(IBluetoothCallback callback) {
        // Null and duplicate callbacks are ignored, so each callback receives every event once.
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    @Override
    public void setBluetoothOption(BluetoothOption option) {
        mBluetoothOption = option;
    }

    @Override
    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    @Override
    public boolean enableBluetooth() {
        // An adapter that is already on counts as success; otherwise the result says whether the
        // enable request was accepted, not whether the adapter is on yet.
        return mBluetoothAdapter != null && (mBluetoothAdapter.isEnabled() || mBluetoothAdapter.enable());
    }

    @Override
    public boolean disableBluetooth() {
        // Mirrors enableBluetooth: an adapter that is already off returns true.
        return mBluetoothAdapter != null && (!mBluetoothAdapter.isEnabled() || mBluetoothAdapter.disable());
    }

    @Override
    public boolean isScanning() {
        return bleScanning || deviceScanning;
    }

    public boolean isBleScanning() {
        return bleScanning;
    }

    public boolean isDeviceScanning() {
        return deviceScanning;
    }

    /**
     * Scans for BLE devices whose advertisement passes the option's filter, for timeoutMs.
     * Returns 0 when started, 8193 when Bluetooth is off.
     */
    @Override
    public int startBLEScan(int timeoutMs) {
        // Without an enabled adapter, or when getBluetoothLeScanner returns null, the scan is
        // refused with 8193.
        BluetoothLeScanner scanner = isBluetoothEnabled() ? mBluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner == null) return 8193;
        // A running scan is stopped first, which fires its stop event and cancels its timeout, so
        // a restart reports stop and then start.
        if (bleScanning) stopBLEScan();
        synchronized (discoveredDevices) {
            // Each new BLE scan clears the devices found earlier, classic ones included.
            discoveredDevices.clear();
        }
        bleScanning = true;
        // The flag and start event come before startScan, so an immediate onScanFailed resets
        // them.
        onDiscoveryStatus(true, true);
        scanner.startScan(scanCallback);
        // Any pending stop is removed before the new one is posted, so only the latest timeout
        // applies; timeoutMs 10000 stops the scan ten seconds after this call.
        CommonUtil.getMainHandler().removeCallbacks(stopBleScanTask);
        CommonUtil.getMainHandler().postDelayed(stopBleScanTask, timeoutMs);
        return 0;
    }

    @Override
    public int stopBLEScan() {
        // The timeout is removed even when no scan runs, so a manual stop never leaves a later
        // stop pending.
        CommonUtil.getMainHandler().removeCallbacks(stopBleScanTask);
        // Stopping an idle scan returns 0 and sends no event.
        if (!bleScanning) return 0;
        bleScanning = false;
        BluetoothLeScanner scanner = mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
        // With the adapter gone or off, the scanner may be null; then only the flag and the event
        // are updated.
        if (scanner != null) scanner.stopScan(scanCallback);
        onDiscoveryStatus(true, false);
        return 0;
    }

    /**
     * Scans for classic devices for timeoutMs. Returns 0 when started, 8193 when it cannot.
     */
    @Override
    public int startDeviceScan(int timeoutMs) {
        // A false result from startDiscovery also gives 8193. No start event is sent here because
        // the ACTION_DISCOVERY_STARTED broadcast raises it, and unlike the BLE scan the discovered
        // list is not cleared.
        if (!isBluetoothEnabled() || !mBluetoothAdapter.startDiscovery()) return 8193;
        deviceScanning = true;
        CommonUtil.getMainHandler().removeCallbacks(stopDeviceScanTask);
        CommonUtil.getMainHandler().postDelayed(stopDeviceScanTask, timeoutMs);
        return 0;
    }

    @Override
    public int stopDeviceScan() {
        CommonUtil.getMainHandler().removeCallbacks(stopDeviceScanTask);
        if (!deviceScanning) return 0;
        // Only the flag is cleared here; the stop event comes from the ACTION_DISCOVERY_FINISHED
        // broadcast after cancelDiscovery.
        deviceScanning = false;
        if (mBluetoothAdapter != null) mBluetoothAdapter.cancelDiscovery();
        return 0;
    }

    @Override
    public ArrayList<BluetoothDevice> getDiscoveredBluetoothDevices() {
        synchronized (discoveredDevices) {
            // Returns a snapshot copy, so callers can iterate while the scans keep adding devices.
            return new ArrayList<>(discoveredDevices);
        }
    }

    /**
     * The device with this address, or null for a null, empty or invalid address.
     */
    public BluetoothDevice getRemoteDevice(String address) {
        // checkBluetoothAddress requires the upper-case XX:XX:XX:XX:XX:XX form, so a lower-case
        // address also returns null.
        if (mBluetoothAdapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) return null;
        return mBluetoothAdapter.getRemoteDevice(address);
    }

    public List<BluetoothDevice> getPairedDevices() {
        Set<BluetoothDevice> bonded = mBluetoothAdapter == null ? null : mBluetoothAdapter.getBondedDevices();
        // A null bonded set becomes an empty list, so callers never get null.
        return bonded == null ? new ArrayList<>() : new ArrayList<>(bonded);
    }

    private void addDiscovered(BluetoothDevice device) {
        synchronized (discoveredDevices) {
            // Devices equal to one already in the list are dropped before onDiscovery, so each
            // device is reported once until the list is next cleared.
            if (discoveredDevices.contains(device)) return;
            discoveredDevices.add(device);
        }
        // The callback runs outside the lock, so a slow listener does not block other additions.
        onDiscovery(device);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results without a scan record cannot be filtered and are dropped.
            if (result == null || result.getScanRecord() == null) return;
            BleScanMessage message = ParseDataUtil.isFilterBleDevice(mBluetoothOption, result.getScanRecord().getBytes());
            // A null message from the filter rejects the device.
            if (message == null) return;
            BluetoothDevice device = result.getDevice();
            addDiscovered(device);
            // The dialog event is raised on every matching result, even for a device already in
            // the list, and always after the discovery check.
            if (message.isShowDialog()) onShowDialog(device, message);
        }

        @Override
        public void onScanFailed(int errorCode) {
            JL_Log.w(TAG, "-onScanFailed- " + errorCode);
            // A failed scan clears the flag and reports a stop but leaves the timeout posted; when
            // the timeout fires, stopBLEScan finds the flag off and does nothing.
            bleScanning = false;
            onDiscoveryStatus(true, false);
        }
    };

    private void registerAdapterReceiver() {
        adapterReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    // Transitional states such as turning on or turning off are ignored, so the
                    // hook sees only settled on and off.
                    if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                        // BLE support is read from the system features on every change.
                        boolean hasBle = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
                        onAdapterStatus(state == BluetoothAdapter.STATE_ON, hasBle);
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    // Discovery start is reported from the broadcast, so a discovery started by
                    // other code is reported too.
                    onDiscoveryStatus(false, true);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // The flag is cleared here as well, which covers a discovery that ends by
                    // itself before the timeout; the pending stop task then finds the flag off.
                    deviceScanning = false;
                    onDiscoveryStatus(false, false);
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Devices that isBleDevice marks as BLE are skipped here, so they enter the
                    // list only through the filtered BLE scan.
                    if (device != null && !BluetoothUtil.isBleDevice(device)) addDiscovered(device);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        CommonUtil.getMainContext().registerReceiver(adapterReceiver, filter);
    }

    protected void onAdapterStatus(boolean bEnabled, boolean bHasBle) {
        if (!bEnabled) {
            // Both flags are cleared without stop events and without removing the pending
            // timeouts; those timeouts later find the flags off and do nothing.
            bleScanning = false;
            deviceScanning = false;
        }
        for (IBluetoothCallback callback : callbacks) callback.onAdapterStatus(bEnabled, bHasBle);
    }

    /**
     * Each hook from here on only forwards to the callbacks in registration order, so an override
     * that does not call super keeps that event from reaching them.
     */
    protected void onDiscoveryStatus(boolean bBle, boolean bStart) {
        for (IBluetoothCallback callback : callbacks) callback.onDiscoveryStatus(bBle, bStart);
    }

    protected void onDiscovery(BluetoothDevice device) {
        for (IBluetoothCallback callback : callbacks) callback.onDiscovery(device);
    }

    protected void onShowDialog(BluetoothDevice device, BleScanMessage message) {
        for (IBluetoothCallback callback : callbacks) callback.onShowDialog(device, message);
    }

    protected void onBondStatus(BluetoothDevice device, int status) {
        for (IBluetoothCallback callback : callbacks) callback.onBondStatus(device, status);
    }

    protected void onConnection(BluetoothDevice device, int status) {
        for (IBluetoothCallback callback : callbacks) callback.onConnection(device, status);
    }

    protected void onA2dpStatus(BluetoothDevice device, int status) {
        for (IBluetoothCallback callback : callbacks) callback.onA2dpStatus(device, status);
    }

    protected void onHfpStatus(BluetoothDevice device, int status) {
        for (IBluetoothCallback callback : callbacks) callback.onHfpStatus(device, status);
    }

    protected void onSppStatus(BluetoothDevice device, int status) {
        for (IBluetoothCallback callback : callbacks) callback.onSppStatus(device, status);
    }

    protected void onDeviceVoiceData(BluetoothDevice device, byte[] data) {
        // Every callback receives the same array instance.
        for (IBluetoothCallback callback : callbacks) callback.onDeviceVoiceData(device, data);
    }

    protected void onError(BaseError error) {
        for (IBluetoothCallback callback : callbacks) callback.onError(error);
    }

    protected void onBleServiceDiscovery(BluetoothDevice device, int status, List<BluetoothGattService> services) {
        for (IBluetoothCallback callback : callbacks) callback.onBleServiceDiscovery(device, status, services);
    }

    protected void onBleDataBlockChanged(BluetoothDevice device, int block, int status) {
        for (IBluetoothCallback callback : callbacks) callback.onBleDataBlockChanged(device, block, status);
    }

    protected void onSppDataNotification(BluetoothDevice device, byte[] data) {
        for (IBluetoothCallback callback : callbacks) callback.onSppDataNotification(device, data);
    }

    protected void onBleNotificationStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, boolean bEnabled) {
        for (IBluetoothCallback callback : callbacks) callback.onBleNotificationStatus(device, serviceUuid, characteristicUuid, bEnabled);
    }

    protected void onBleWriteStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] value, int status) {
        for (IBluetoothCallback callback : callbacks) callback.onBleWriteStatus(device, serviceUuid, characteristicUuid, value, status);
    }

    protected void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        for (IBluetoothCallback callback : callbacks) callback.onBleDataNotification(device, serviceUuid, characteristicUuid, data);
    }

    protected void onBleConnection(BluetoothDevice device, int status) {
        for (IBluetoothCallback callback : callbacks) callback.onBleConnection(device, status);
    }

    protected void onDeviceUuidsDiscovery(BluetoothDevice device, ParcelUuid[] uuids) {
        // uuids may be null when the UUID broadcast carried no list.
        for (IBluetoothCallback callback : callbacks) callback.onDeviceUuidsDiscovery(device, uuids);
    }

    protected void onBtDeviceConnectStatus(BluetoothDevice device, int status) {
        for (IBluetoothCallback callback : callbacks) callback.onBtDeviceConnectStatus(device, status);
    }
}
