/*
 * Defines an abstract base listener that callers subclass to receive Bluetooth events. Every
 * callback here has an empty body, so a subclass overrides only the events it needs. The first
 * group mirrors the library listener callbacks. The later group carries device state that has been
 * decoded into the app's bean types. CallbackManager keeps the registered instances and invokes
 * these methods on each of them.
 */
package com.jieli.bjbsstorybox.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.jieli.bjbsstorybox.bluetooth.bean.BatteryInfo;
import com.jieli.bjbsstorybox.bluetooth.bean.Channel;
import com.jieli.bjbsstorybox.bluetooth.bean.DevInfo;
import com.jieli.bjbsstorybox.bluetooth.bean.EqInfo;
import com.jieli.bjbsstorybox.bluetooth.bean.FileFormatInfo;
import com.jieli.bjbsstorybox.bluetooth.bean.FmStatusInfo;
import com.jieli.bjbsstorybox.bluetooth.bean.MusicNameInfo;
import com.jieli.bjbsstorybox.bluetooth.bean.MusicStatusInfo;
import com.jieli.bjbsstorybox.bluetooth.bean.PlayModeInfo;
import com.jieli.bjbsstorybox.bluetooth.bean.VolumeInfo;
import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothEventListener;

import java.util.List;

/**
 * Declared abstract even though no method is abstract, so it can only be used through a subclass,
 * typically an anonymous one that overrides a few callbacks.
 */
public abstract class BluetoothEventCallbackImpl implements IBluetoothEventListener {
    public BluetoothEventCallbackImpl() {
    }

    public void onDiscoveryStatus(boolean bBle, boolean bStart) {
    }

    public void onDiscovery(BluetoothDevice bluetoothDevice) {
    }

    public void onAdapterStatus(boolean bEnabled, boolean bHasBle) {
    }

    public void onBondStatus(BluetoothDevice bluetoothDevice, int status) {
    }

    /**
     * CallbackManager forwards this for every status value, after starting its own handling of
     * status 1.
     */
    public void onConnection(BluetoothDevice bluetoothDevice, int status) {
    }

    public void onA2dpStatus(BluetoothDevice bluetoothDevice, int status) {
    }

    public void onSppStatus(BluetoothDevice bluetoothDevice, int status) {
    }

    public void onHfpStatus(BluetoothDevice bluetoothDevice, int status) {
    }

    public void onDeviceData(BluetoothDevice bluetoothDevice, byte[] bytes) {
    }

    public void onDeviceVadEnd(BluetoothDevice bluetoothDevice) {
    }

    public void onDeviceVoiceData(BluetoothDevice bluetoothDevice, byte[] bytes) {
    }

    public void onError(BaseError baseError) {
    }

    public void onDeviceCommand(BluetoothDevice bluetoothDevice, CommandBase commandBase) {
    }

    /**
     * CallbackManager's own onShowDialog dispatches nothing, so this is never called through it.
     */
    public void onShowDialog(BluetoothDevice bluetoothDevice, BleScanMessage bleScanMessage) {
    }

    /**
     * From here on, callbacks are raised by CallbackManager's handel methods, mostly after it
     * decodes device attribute data.
     */
    public void onMusicStatusChange(MusicStatusInfo musicStatusInfo) {
    }

    public void onDevInfoChange(DevInfo devInfo) {
    }

    public void onMusicNameChange(MusicNameInfo musicNameInfo) {

    }

    public void onPlayModeChange(PlayModeInfo playModeInfo) {

    }

    public void onBatteryChange(BatteryInfo batteryInfo) {

    }

    public void onVolumeChange(VolumeInfo volumeInfo) {

    }

    public void onEqChange(EqInfo eqInfo) {

    }


    /**
     * Receives the raw first byte of the mode-sync attribute, type 6 of function -1, undecoded.
     */
    public void onDeviceFunChange(byte mode) {

    }

    public void onFileFormatChange(FileFormatInfo fileFormatInfo) {

    }

    public void onAuxStatusChange(boolean isplay) {

    }

    /**
     * Raised when the device target info reports mandatory upgrade flag 1 during connection
     * handling.
     */
    public void onMandatoryUpgrade() {

    }

    /**
     * The list can be empty when the FM list attribute is too short to hold one three-byte record.
     */
    public void onFmChannelsChange(List<Channel> channels) {

    }

    public void onFmStatusChange(FmStatusInfo fmStatusInfo) {

    }

}
