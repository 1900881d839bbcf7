/*
 * Shows a three-column grid keypad, builds a number in tv_num_show from the keys pressed, and on
 * OK sends that number to the device as a six-byte custom command through BluetoothClient.
 * onActivityCreated creates twelve AdapterBean entries: ids 1–9 are digits, 10 is delete, 11 is
 * the digit "0" and 12 is OK. Clicks are then routed by id through onItemClick. Digit entry is
 * capped at 65535 so that the value fits the two bytes that sendCmdToDevice packs.
 */
package com.jieli.bjbsstorybox.remotecontrol

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.jieli.bjbsstorybox.R
import com.jieli.bjbsstorybox.bean.AdapterBean
import com.jieli.bjbsstorybox.bluetooth.BluetoothClient
import com.jieli.bjbsstorybox.utils.ItemDecoration
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback
import com.jieli.component.utils.ToastUtil
import com.jieli.component.utils.ValueUtil

/**
 * 数字键盘
 */
class NumFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() = NumFragment()

        /**
         * Third byte of the packet built in sendCmdToDevice.
         */
        const val CMD_NUM = 0x07.toByte()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_num, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Writes into the hosting activity's title view; the safe calls skip this when there is no
        // activity or no such view.
        activity?.findViewById<TextView>(R.id.tv_common_title)?.text = "数字键"
        val itemDecoration = ItemDecoration(context, GridLayoutManager.VERTICAL, Color.rgb(210, 210, 210),
                ValueUtil.dp2px(context, 1), false)
        view!!.findViewById<RecyclerView>(R.id.rc_num).addItemDecoration(itemDecoration)
        val data = mutableListOf<AdapterBean<Any>>()
        // With three columns, ids 10, 11 and 12 form the bottom row, so zero sits between delete
        // and OK.
        for (index in 1..12){
            if (index < 10){
                data.add(AdapterBean(index, index.toString(), 0, 0, 0))
            } else if (index == 10){
                // The title "10" is never visible, because NumAdapter hides the text view for id
                // 10 and shows only the icon.
                data.add(AdapterBean(index, index.toString(), R.mipmap.icon_delete, 0, 0))
            } else if (index == 11){
                data.add(AdapterBean(index, "0", 0, 0, 0))
            } else {
                data.add(AdapterBean(index, "OK", R.drawable.bg_num_item_ok, 0, 0))
            }
        }
        val numAdapter = NumAdapter(data)
        view!!.findViewById<RecyclerView>(R.id.rc_num).adapter = numAdapter
        view!!.findViewById<RecyclerView>(R.id.rc_num).layoutManager = GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false)
        // getItem can return null for the position, and onItemClick returns early in that case.
        numAdapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
            val itemData = numAdapter.getItem(position)
            onItemClick(itemData)
        }
    }

    private fun onItemClick(item: AdapterBean<Any>?){
        if (null == item) return
        // Every id other than 10 and 12, including 11, is handled as a digit key that appends its
        // title.
        when(item.id){
            10 -> handleDelClick()
            12 -> handleOkClick()
            else -> handleNumClick(item)
        }
    }

    private fun handleNumClick(item: AdapterBean<Any>?){
        // Builds the candidate text before accepting it. For example, "6553" plus "6" gives
        // "65536", which is over 65535, so the press is dropped and the display stays "6553".
        val text = view!!.findViewById<TextView>(R.id.tv_num_show).text.toString() + item?.title
        if (text.toInt() > 65535) return
        view!!.findViewById<TextView>(R.id.tv_num_show).text = text
    }

    private fun handleDelClick(){
        val text = view!!.findViewById<TextView>(R.id.tv_num_show).text.toString()
        // On an empty display, delete does nothing; otherwise it removes the last character.
        if (text.isNotEmpty()){
            view!!.findViewById<TextView>(R.id.tv_num_show).text = text.substring(0, text.length - 1)
        }
    }

    private fun handleOkClick(){
        val text = view!!.findViewById<TextView>(R.id.tv_num_show).text.toString()
        // When nothing has been entered, OK shows a prompt instead of sending anything.
        if (text.isEmpty()) {
            ToastUtil.showToastShort(R.string.tip_input_num)
            return
        }
        sendCmdToDevice(text.toInt())
    }

    private fun sendCmdToDevice(value: Int){
        // Splits the value big-endian. For example, 1000 = 0x03E8 gives hi 0x03 and lo 0xE8.
        val hi: Byte = (value shr 8).toByte()
        val lo: Byte = value.toByte()
        // Packet layout is 0x00, 1, CMD_NUM, the literal 2, and then the high and low value bytes.
        val cmd = byteArrayOf(0x00, 1, CMD_NUM, 2, hi, lo)
        // Both callbacks are empty, so the user sees nothing after sending, whether it succeeds or
        // fails.
        BluetoothClient.getInstance().sendCustomCmd(cmd, object : CommandCallback {
            override fun onCommandResponse(p0: CommandBase?) {
            }

            override fun onErrCode(p0: BaseError?) {
            }
        })
    }

}
