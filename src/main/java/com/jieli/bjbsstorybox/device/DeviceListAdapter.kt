/*
 * Binds each BluetoothDevice to a row showing its name and a status icon. The icon is selected
 * only when the device's address equals the address of BluetoothClient's connected device.
 * addDevice skips devices already in the list and redraws all rows.
 */
package com.jieli.bjbsstorybox.device

import android.bluetooth.BluetoothDevice
import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jieli.bjbsstorybox.R
import com.jieli.bjbsstorybox.bluetooth.BluetoothClient
import com.jieli.component.Logcat

class DeviceListAdapter(list: MutableList<BluetoothDevice>?) : BaseQuickAdapter<BluetoothDevice, BaseViewHolder>(R.layout.item_device_list, list) {

    override fun convert(helper: BaseViewHolder?, item: BluetoothDevice?) {
        if(item!= null){
            helper?.setText(R.id.tv_device_name, item.name)
            helper?.getView<View>(R.id.iv_device_status)?.isSelected = isConnectedDevice(item)
        }
    }

    fun addDevice(device: BluetoothDevice?){
        data?.let {
            // BluetoothDevice equality compares hardware addresses, so a device reported several
            // times is listed once.
            if(!data.contains(device)){
                data.add(device)
            }
            notifyDataSetChanged()
        }
    }

    fun isConnectedDevice(device: BluetoothDevice?): Boolean{
        if(BluetoothClient.getInstance().isConnected){
            Logcat.e("sen", BluetoothClient.getInstance().connectedDevice.address)
            Logcat.e("sen", device?.address)
            Logcat.e("sen", "${BluetoothClient.getInstance().connectedDevice.address.equals(device?.address)}")
            // When nothing is connected the method returns false. A null device also gives false,
            // because equals(null) is false.
            return BluetoothClient.getInstance().connectedDevice.address.equals(device?.address)
        }
        return false
    }
}
