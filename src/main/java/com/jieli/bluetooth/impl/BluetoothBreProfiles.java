/*
 * Tracks and drives the classic audio profiles on top of the pairing layer. The constructor asks
 * the adapter for A2DP and headset proxies, which arrive later through proxyListener. It also
 * registers a receiver that forwards profile state changes and fetched service UUIDs to the event
 * hooks. State queries read the proxies; connect and disconnect call the proxies' same-named
 * methods by reflection, and a device's service UUIDs decide which profiles it has. Until a proxy
 * arrives, or after it is lost, queries report disconnected and calls return false.
 */
package com.jieli.bluetooth.impl;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.jieli.bluetooth.tool.DeviceAddrManager;
import com.jieli.bluetooth.utils.BluetoothUtil;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.bluetooth.utils.JL_Log;

import java.lang.reflect.Method;

/**
 * The classic side's audio profiles (A2DP and HFP): their states, connecting and disconnecting
 * them, and the UUIDs a device offers.
 */
public abstract class BluetoothBreProfiles extends BluetoothPair {
    /**
     * Standard Bluetooth service UUIDs for A2DP sink, handsfree and headset; a device with either
     * of the last two counts as HFP-capable.
     */
    private static final ParcelUuid UUID_A2DP_SINK = ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB");
    private static final ParcelUuid UUID_HFP = ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB");
    private static final ParcelUuid UUID_HSP = ParcelUuid.fromString("00001108-0000-1000-8000-00805F9B34FB");
    /**
     * Set and cleared only by proxyListener; null until the platform hands the proxy over.
     */
    private BluetoothProfile a2dp;
    private BluetoothProfile headset;
    /**
     * Kept so finalize can unregister it.
     */
    private BroadcastReceiver profileReceiver;

    public BluetoothBreProfiles(Context context) {
        super(context);
        // Proxy requests are asynchronous and are skipped without an adapter; in that case both
        // proxies stay null, so states read as disconnected and connect or disconnect calls return
        // false.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.getProfileProxy(CommonUtil.getMainContext(), proxyListener, BluetoothProfile.A2DP);
            mBluetoothAdapter.getProfileProxy(CommonUtil.getMainContext(), proxyListener, BluetoothProfile.HEADSET);
        }
        profileReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) return;
                // A missing state extra is treated as disconnected.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                // String.valueOf turns a null action into the text "null", which matches no case,
                // instead of letting the string switch throw.
                switch (String.valueOf(intent.getAction())) {
                    case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                        onA2dpStatus(device, state);
                        break;
                    case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                        onHfpStatus(device, state);
                        break;
                    case BluetoothDevice.ACTION_UUID:
                        Parcelable[] extra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                        // The extra arrives as a Parcelable array and is copied element by element
                        // into ParcelUuid slots; a missing extra is passed on as null.
                        ParcelUuid[] uuids = null;
                        if (extra != null) {
                            uuids = new ParcelUuid[extra.length];
                            for (int i = 0; i < extra.length; i++) uuids[i] = (ParcelUuid) extra[i];
                        }
                        onDeviceUuidsDiscovery(device, uuids);
                        break;
                    default:
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_UUID);
        // Registered on the stored main context, the same one finalize unregisters from.
        CommonUtil.getMainContext().registerReceiver(profileReceiver, filter);
    }

    @Override
    protected void finalize() {
        // The null check and reset keep a second call from unregistering twice.
        if (profileReceiver != null) {
            CommonUtil.getMainContext().unregisterReceiver(profileReceiver);
            profileReceiver = null;
        }
        super.finalize();
    }

    /**
     * Both proxies share this listener; the profile number picks which field is set or cleared.
     */
    private final BluetoothProfile.ServiceListener proxyListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) a2dp = proxy;
            else if (profile == BluetoothProfile.HEADSET) headset = proxy;
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) a2dp = null;
            else if (profile == BluetoothProfile.HEADSET) headset = null;
        }
    };

    /**
     * Connected when A2DP or HFP is, connecting when one of them is, else disconnected.
     */
    @Override
    public int isConnectedByProfile(BluetoothDevice device) {
        // For example, A2DP connecting and HFP connected gives connected, because connected is
        // checked before connecting.
        int a2dpState = isConnectedByA2dp(device);
        int hfpState = isConnectedByHfp(device);
        if (a2dpState == BluetoothProfile.STATE_CONNECTED || hfpState == BluetoothProfile.STATE_CONNECTED) {
            return BluetoothProfile.STATE_CONNECTED;
        }
        if (a2dpState == BluetoothProfile.STATE_CONNECTING || hfpState == BluetoothProfile.STATE_CONNECTING) {
            return BluetoothProfile.STATE_CONNECTING;
        }
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    @Override
    public int isConnectedByA2dp(BluetoothDevice device) {
        return stateOf(a2dp, device);
    }

    @Override
    public int isConnectedByHfp(BluetoothDevice device) {
        return stateOf(headset, device);
    }

    private static int stateOf(BluetoothProfile proxy, BluetoothDevice device) {
        // A missing proxy or device reads as disconnected rather than throwing.
        if (proxy == null || device == null) return BluetoothProfile.STATE_DISCONNECTED;
        return proxy.getConnectionState(device);
    }

    public boolean connectByProfiles(BluetoothDevice device) {
        // Each profile is tried only when the device lists its UUID, and both attempts run before
        // the results are combined, so true means at least one connect call returned true.
        boolean a = deviceHasA2dp(device) && invoke(a2dp, "connect", device);
        boolean h = deviceHasHfp(device) && invoke(headset, "connect", device);
        return a || h;
    }

    @Override
    public boolean disconnectByProfiles(BluetoothDevice device) {
        // Only profiles that are not already disconnected are asked to disconnect, so a profile
        // that is still connecting is asked too.
        boolean a = isConnectedByA2dp(device) != BluetoothProfile.STATE_DISCONNECTED && invoke(a2dp, "disconnect", device);
        boolean h = isConnectedByHfp(device) != BluetoothProfile.STATE_DISCONNECTED && invoke(headset, "disconnect", device);
        return a || h;
    }

    private boolean invoke(BluetoothProfile proxy, String name, BluetoothDevice device) {
        if (proxy == null || device == null) return false;
        try {
            // The method is looked up by name on the proxy's runtime class, taking one
            // BluetoothDevice; a missing method, denied access or an exception thrown inside all
            // land in the catch and count as failure.
            Method method = proxy.getClass().getMethod(name, BluetoothDevice.class);
            // Any result other than Boolean true, including null, counts as failure.
            return Boolean.TRUE.equals(method.invoke(proxy, device));
        } catch (Exception e) {
            JL_Log.w(TAG, "-" + name + "- profile call failed : " + e);
            return false;
        }
    }

    public boolean deviceHasA2dp(BluetoothDevice device) {
        return hasUuid(device, UUID_A2DP_SINK);
    }

    public boolean deviceHasHfp(BluetoothDevice device) {
        return hasUuid(device, UUID_HFP) || hasUuid(device, UUID_HSP);
    }

    private static boolean hasUuid(BluetoothDevice device, ParcelUuid uuid) {
        // getUuids can return null for a device whose services are not known, and that counts as
        // not having the profile.
        ParcelUuid[] uuids = device == null ? null : device.getUuids();
        if (uuids == null) return false;
        for (ParcelUuid item : uuids) {
            if (uuid.equals(item)) return true;
        }
        return false;
    }

    /**
     * The classic side: the device itself when classic, else the EDR device paired with its address.
     */
    @Override
    public BluetoothDevice getCacheEdrDevice(BluetoothDevice device) {
        if (device == null) return null;
        if (!BluetoothUtil.isBleDevice(device)) return device;
        // A BLE device is mapped to its classic address through DeviceAddrManager; if that address
        // is null or invalid, getRemoteDevice makes the result null.
        return getRemoteDevice(DeviceAddrManager.getInstance().getDeviceAddr(device.getAddress()));
    }
}
