/*
 * Shows Bluetooth devices found by BluetoothClient scans and lets the user connect or disconnect
 * by tapping a row. Once the activity exists, init wires the list and buttons, then callback is
 * registered and a scan starts. callback stays registered until onDestroyView. Its events feed the
 * adapter: a scan start clears the list and re-adds any connected device, each discovery appends a
 * device, and connection status shows or hides one reusable progress dialog. A manual refresh
 * scans only after location permission is granted and GPS is on.
 */
package com.jieli.bjbsstorybox.device

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.support.v4.content.PermissionChecker
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jieli.bjbsstorybox.R
import com.jieli.bjbsstorybox.WebActivity
import com.jieli.bjbsstorybox.base.BaseFragment
import com.jieli.bjbsstorybox.bluetooth.BluetoothClient
import com.jieli.bjbsstorybox.bluetooth.BluetoothEventCallbackImpl
import com.jieli.bjbsstorybox.utils.FileReadManger
import com.jieli.bluetooth.utils.BluetoothUtil
import com.jieli.component.ui.CommonDecoration
import com.jieli.component.utils.ToastUtil
import com.jieli.jl_dialog.Jl_Dialog
import kotlinx.android.synthetic.main.fragment_device.*

class DeviceFragment : BaseFragment() {
    var adapter: DeviceListAdapter? = null
    var mNotifyDialog: Jl_Dialog? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_device, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
        // Registering before startScan lets callback receive the events of this first scan,
        // including the scan-start event that resets the list.
        BluetoothClient.getInstance().registerEventListener(callback)
        BluetoothClient.getInstance().startScan()

    }


    fun init() {
        // This list becomes the adapter's data, so later changes through adapter.data and
        // addDevice edit this same list.
        val list: MutableList<BluetoothDevice> = mutableListOf()
        adapter = DeviceListAdapter(list)
        rc_device_list.adapter = adapter
        rc_device_list.layoutManager = LinearLayoutManager(activity)
        val line = resources.getColor(R.color.line_color)
        rc_device_list.addItemDecoration(CommonDecoration(activity, RecyclerView.VERTICAL, line, 1))
        adapter?.setOnItemClickListener { _, _, position ->
            val connectedDevice = BluetoothClient.getInstance().connectedDevice
            val device: BluetoothDevice? = adapter?.getItem(position)
            // Tapping the row of the device that is already connected disconnects it. Any other
            // row, or any row when nothing is connected, starts a new connection.
            if (connectedDevice != null && BluetoothUtil.deviceEquals(connectedDevice, device)) {
                BluetoothClient.getInstance().disconnectDevice()
            } else {
                connectionToDevice(device)
            }
        }
        // Without fine location permission the scan is not started here. It is started in
        // onRequestPermissionsResult once the user grants the permission.
        tv_device_list_refresh.setOnClickListener { context?.let { ctx ->
            if (PermissionChecker.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
                startScan()
            } else {
                // 请求权限
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 0x123)
            }
        } }

        btn_start_read_file.setOnClickListener {
            FileReadManger.getInstance().startReadFile()
        }
        btn_stop_read_file.setOnClickListener {
            FileReadManger.getInstance().readCache()
        }

        // Both legal links open WebActivity with a title and a page bundled in the app assets.
        tv_privacy_policy.setOnClickListener {
            val intent = Intent(activity, WebActivity::class.java)
            intent.putExtra("title", "隐私政策")
            intent.putExtra("url", "file:///android_asset/privacy.html")
            startActivity(intent)
        }
        tv_service_agreement.setOnClickListener {
            val intent = Intent(activity, WebActivity::class.java)
            intent.putExtra("title", "用户服务协议")
            intent.putExtra("url", "file:///android_asset/service.html")
            startActivity(intent)
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 0x123 is the request code passed by the refresh button, so only that request triggers a
        // scan.
        if (requestCode == 0x123) {
            if(grantResults.isNotEmpty() && grantResults[0] == PermissionChecker.PERMISSION_GRANTED){
                startScan()
            }
        }
    }

    private fun startScan() {
        // If no LocationManager is available, the GPS check is skipped and the scan still runs.
        val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // 未打开位置开关，可能导致定位失败或定位不准，提示用户或做相应处理
            ToastUtil.showToastShort("请打开位置信息(GPS)")
            return
        }
        BluetoothClient.getInstance().startScan()
    }


    // A field rather than an inline object, so that the same instance can be passed to
    // unregisterEventListener.
    var callback: BluetoothEventCallbackImpl = object : BluetoothEventCallbackImpl() {
        override fun onDiscoveryStatus(bBle: Boolean, bStart: Boolean) {
            super.onDiscoveryStatus(bBle, bStart)
            if (bStart) {
                // Clearing on every scan start drops stale results. The connected device is then
                // added back, because it may not be reported by the new scan.
                adapter?.data?.clear()
                val connectedDevice: BluetoothDevice? = BluetoothClient.getInstance().connectedDevice
                connectedDevice?.let {
                    adapter?.data?.add(it)
                }
                adapter?.notifyDataSetChanged()
            }
        }

        override fun onDiscovery(device: BluetoothDevice?) {
            super.onDiscovery(device)
            adapter?.addDevice(device)
        }

        override fun onConnection(device: BluetoothDevice?, status: Int) {
            super.onConnection(device, status)
            // Passing the device through onDiscovery adds it if it is missing, and redraws every
            // row so the status icons follow the new connection state.
            onDiscovery(device)
            // status 3: connecting
            if (status == 3) {
                showConnectionDialog()
            } else {
                dismissConnectionDialog()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This pairs with the registration in onActivityCreated, so events stop once the view and
        // its list are gone.
        BluetoothClient.getInstance().unregisterEventListener(callback)
    }

    fun showConnectionDialog() {
        // The dialog is built once and reused. cancel(false) keeps the user from dismissing it, so
        // only a connection status other than 3 closes it.
        if (mNotifyDialog == null) {
            mNotifyDialog = Jl_Dialog.builder()
                    .title(getString(R.string.tips))
                    .content(getString(R.string.bt_connecting))
                    .showProgressBar(true)
                    .width(0.8f)
                    .cancel(false)
                    .build()
        }
        //显示对话框
        mNotifyDialog?.run {
            // The isShow check keeps a tap followed by a connecting event from showing the dialog
            // twice.
            if (!isShow) {
                show(this@DeviceFragment.activity?.supportFragmentManager, "connet_to_ble")
            }
        }
    }

    fun dismissConnectionDialog() {
        mNotifyDialog?.run {
            if (isShow) {
                dismiss()
            }
        }
    }

    fun connectionToDevice(device: BluetoothDevice?) {
        // The scan is stopped before connecting. The dialog is shown at once rather than waiting
        // for the status-3 event.
        BluetoothClient.getInstance().stopScan()
        showConnectionDialog()
        BluetoothClient.getInstance().connectToDevice(device)
    }

    companion object {
        fun newInstance(): DeviceFragment {
            return DeviceFragment()
        }
    }
}
