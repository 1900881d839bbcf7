/*
 * Shows the schedules kept by ScheduleManager in a list and keeps that list in step with the
 * Bluetooth device. The stored list is emptied when the view is created and on every connection
 * change, and a list request is then sent. The device's reply arrives as a custom command, which
 * onDeviceCommand parses into the adapter and saves back through ScheduleManager. onResume reloads
 * the adapter from that store. Adding and tapping a row open ScheduleEditActivity with an index,
 * and deleting sends a stop for the row before removing it locally.
 */
package com.jieli.bjbsstorybox.schedule

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jieli.bjbsstorybox.R
import com.jieli.bjbsstorybox.base.BaseFragment
import com.jieli.bjbsstorybox.bluetooth.BluetoothClient
import com.jieli.bjbsstorybox.bluetooth.BluetoothEventCallbackImpl
import com.jieli.bjbsstorybox.bluetooth.ConnectedCheck
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.bean.command.CustomCmd
import com.jieli.bluetooth.bean.parameter.CustomParam
import com.jieli.component.Logcat
import com.jieli.component.ui.CommonDecoration
import com.jieli.component.utils.ToastUtil
import com.jieli.component.utils.ValueUtil
import com.jieli.jl_dialog.Jl_Dialog
import com.jieli.jl_dialog.interfaces.OnViewClickListener
import java.nio.charset.Charset

class ScheduleFragment(): BaseFragment() {

    /**
     * Created in onActivityCreated with an empty list; until then the calls made through it are
     * skipped.
     */
    private var scheduleAdapter: ScheduleAdapter? = null

    /**
     * Holds the dialog last built by showDelDialog.
     */
    private var delDialog: Jl_Dialog? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Clears the saved list each time the view is made, so rows come only from the device's
        // reply to a later list request and not from an earlier session.
        ScheduleManager.saveSchedules(ArrayList())
        return inflater.inflate(R.layout.fragment_schedule, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Paired with the unregister in onDestroyView, so device replies reach this fragment only
        // while its view exists.
        BluetoothClient.getInstance().registerEventListener(eventCallbackImpl)
        view!!.findViewById<RecyclerView>(R.id.rc_schedule).layoutManager = LinearLayoutManager(activity)
        // Starts empty; onResume fills it from the stored list.
        scheduleAdapter = ScheduleAdapter(ArrayList())
        view!!.findViewById<RecyclerView>(R.id.rc_schedule).adapter = scheduleAdapter
        view!!.findViewById<RecyclerView>(R.id.rc_schedule).addItemDecoration(CommonDecoration(activity, RecyclerView.VERTICAL, 0, ValueUtil.dp2px(activity, 16)))


        view!!.findViewById<ImageButton>(R.id.ibtn_schedule_add).setOnClickListener (object : View.OnClickListener {
            override fun onClick(v: View?) {
                BluetoothClient.getInstance().checkConnected (object : ConnectedCheck {
                    override fun connected() {
                        // A size above 6 blocks adding, so at most 7 schedules are kept: with 7
                        // stored the tip shows, and with 6 the editor opens for a new one.
                        if (ScheduleManager.getScheduleList().size > 6) {
                            ToastUtil.showToastShort(getString(R.string.tip_max_schedule))
                        } else {
                            // getAddIndex gives the lowest free schedule index counted from 1,
                            // which is passed as the index extra.
                            toScheduleEditActivity(true, ScheduleManager.getAddIndex())
                        }
                    }
                })
            }
        })

        // Child clicks in a row open the delete confirmation for that row's position.
        scheduleAdapter?.setOnItemChildClickListener(object:BaseQuickAdapter .OnItemChildClickListener{
            override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                showDelDialog(position)
            }
        })
        scheduleAdapter?.setOnItemClickListener(object:BaseQuickAdapter.OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                // Editing passes the adapter position as the index extra, not the schedule's own
                // index field.
                toScheduleEditActivity(false, position)
            }
        })
    }

    /**
     * With is_add true, index is a schedule index from getAddIndex; with false, it is a row
     * position in the list.
     */
    fun toScheduleEditActivity(isAdd: Boolean, index: Int) {
        var intent: Intent = Intent(activity, ScheduleEditActivity::class.java)
        intent.putExtra("is_add", isAdd)
        intent.putExtra("index", index)
        activity?.startActivity(intent)
    }

    override fun onResume() {
        // Reloads from the store, which onDeviceCommand and the delete path write, before the
        // fragment resumes.
        scheduleAdapter?.setNewData(ScheduleManager.getScheduleList())
        super.onResume()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Log.e("sen","---------setUserVisibleHint------"+isVisibleToUser)
        // Only a visible fragment asks for the list, and only while connected; the reply comes
        // back through onDeviceCommand.
        if (isVisibleToUser) {
            if (BluetoothClient.getInstance().isConnected) {
                ScheduleManager.sendGetScheduleListCmd()
            }
        }
    }

    private val eventCallbackImpl = object : BluetoothEventCallbackImpl() {
        override fun onConnection(device: BluetoothDevice?, status: Int) {
            super.onConnection(device, status)
            // Any change in connection state clears the stored list. A connection (status 1, or 4
            // when already connected) then asks the device for a fresh list.
            ScheduleManager.saveSchedules(ArrayList())
            when(status){
                1, 4->{
                    ScheduleManager.sendGetScheduleListCmd()
                }
            }
        }

        override fun onDeviceCommand(device: BluetoothDevice?, cmd: CommandBase?) {
            super.onDeviceCommand(device, cmd);
            if (cmd == null) return
            // The cast to CustomCmd is made only for id 0xFF, and payloads shorter than 4 bytes or
            // without the 0,1,2,3 header are ignored.
            if (cmd.id == 0xFF) {
                val customCmd = cmd as CustomCmd
                val param: CustomParam = customCmd.param
                param.data ?: return
                if (param.data.size >= 4) {
                    if (param.data[0] == 0.toByte() && param.data[1] == 1.toByte() && param.data[2] == 2.toByte() && param.data[3] == 3.toByte()) {
                        val list = ArrayList<ScheduleBean>()

                        // Records follow the 4-byte header back to back; each has 11 fixed bytes
                        // (index, begin hour and minute, end hour and minute, date, 2-byte bNum,
                        // 2-byte eNum, title length) followed by the GBK title.
                        var base: Int = 4 //数据开始
                        while (base < param.data.size) {
                            // A record whose fixed part would run past the end stops parsing; e.g.
                            // with base 20 and 28 bytes, 20 + 11 = 31 > 28, so the last 8 bytes
                            // are dropped.
                            if (base + 11 > param.data.size) break
                            var schedule = ScheduleBean(0, "", 0, 0, 0, 0, 0, 0, 0)
                            // These single-byte fields are read signed, so a byte of 0x80 or above
                            // becomes negative; only bNum, eNum and the title length are masked to
                            // 0..255.
                            schedule.index=(param.data[base++].toInt())
                            schedule.bHour=(param.data[base++].toInt())
                            schedule.bMin=(param.data[base++].toInt())
                            schedule.eHour=(param.data[base++].toInt())
                            schedule.eMin=(param.data[base++].toInt())
                            schedule.date=(param.data[base++].toInt())
                            // Logs the four bytes that bNum and eNum are built from.
                            Logcat.e("sen","index "+param.data[base].toString()+"index 1 "+param.data[base+1].toString()+
                                    "index 2 "+param.data[base+2].toString()+"index 3 "+param.data[base+3].toString())
                            // Big-endian: bytes 0x01 and 0x2C give (1 shl 8) or 44 = 300.
                            schedule.bNum=((param.data[base++].toInt().and(0xFF)).shl(8)).or(param.data[base++].toInt().and(0xFF))
                            schedule.eNum=((param.data[base++].toInt().and(0xFF)).shl(8)).or(param.data[base++].toInt().and(0xFF))
                            val txtLen: Int = param.data[base++].toInt().and(0xFF)
                            // A title that runs past the payload ends parsing before this record
                            // is added.
                            if (base + txtLen > param.data.size) break
                            schedule.title=String(param.data, base, txtLen, Charset.forName("gbk"))
                            base += txtLen

                            list.add(schedule)
                            Log.e("sen", "----->"+schedule.toString())
                            // Adapter and store are updated after each complete record with the
                            // growing list, so records parsed before a break stay shown and saved;
                            // a reply holding only the header changes neither.
                            scheduleAdapter?.setNewData(list)
                            ScheduleManager.saveSchedules(list)
                        }
                    }

                }

            }
        }
    }

    override fun onDestroyView() {
        // Removes the listener registered in onActivityCreated, so later device events no longer
        // update this fragment's adapter or the store.
        BluetoothClient.getInstance().unregisterEventListener(eventCallbackImpl)
        super.onDestroyView()
    }

    private fun showDelDialog(pos:Int) {
        // Each call builds a new dialog, so its listeners capture the current pos.
        delDialog = null
        if (delDialog == null) {
            delDialog = Jl_Dialog.builder()
                    .left(getString(R.string.cancel))
                    .right(getString(R.string.confirm))
                    .rightColor(Color.rgb(0xFF, 0xAE, 0x00))
                    .leftColor(Color.BLACK)
                    .content("\n是否要删除该计划？\n")
                    .cancel(true)
                    .leftClickListener(object : OnViewClickListener {
                        override fun onClick(v: View?, dialog: DialogFragment) {
                            dialog.dismiss()
                        }
                    })
                    .rightClickListener(object : OnViewClickListener {
                        override fun onClick(v: View?, dialog: DialogFragment) {
                            scheduleAdapter?.let {
                                // The device is sent a stop (operate 2) for the schedule shown at
                                // this position before it is removed locally; without a connection
                                // nothing is removed and the not-connected tip shows.
                                BluetoothClient.getInstance().checkConnected(object : ConnectedCheck {
                                    override fun connected() {
                                        // The response to this command makes sendCmdToDevice
                                        // request the list again, so a later device reply can
                                        // replace this local removal.
                                        ScheduleManager.sendCmdToDevice(2, it.data[pos])
                                        it.data.removeAt(pos)
                                        ScheduleManager.saveSchedules(it.data)
                                        it.notifyDataSetChanged()
                                    }
                                })
                            }
                            // The dialog closes whether or not the connection check passes.
                            dialog.dismiss()
                        }
                    })
                    .build()
        }
        if (delDialog == null || delDialog!!.isShow) return
        delDialog?.show(childFragmentManager, "named_schedle_del")
    }


    companion object {
        @JvmStatic
        fun newInstance() = ScheduleFragment()
    }
}
