/*
 * Collects up to three start/end number pairs. When the activity's right title button is tapped,
 * it validates them and sends them as one fifteen-byte custom command. onActivityCreated wires
 * that button and fills edittexts with six fields in pair order. handleFinishBtn relies on this
 * order both to check each pair and to pack the values. A pair passes only when both fields are
 * empty, or when both are filled with start at least 1 and end not below start.
 */
package com.jieli.bjbsstorybox.remotecontrol

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.jieli.bjbsstorybox.R
import com.jieli.bjbsstorybox.bluetooth.BluetoothClient
import com.jieli.component.utils.ToastUtil

/**
 * 设置
 */
class Setting137Fragment : Fragment() {

    /**
     * Order is start1, end1, start2, end2, start3, end3. The array is null before
     * onActivityCreated, and handleFinishBtn then does nothing.
     */
    var edittexts: Array<EditText?>? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_setting137, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Makes the shared right title button visible and points its click at this fragment's
        // submit logic.
        activity?.findViewById<View>(R.id.ibtn_common_right)?.run {
            visibility = View.VISIBLE
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    handleFinishBtn()
                }

            })
        }
        edittexts = arrayOfNulls<EditText>(6)
        edittexts!![0] = view!!.findViewById<EditText>(R.id.setting_137_1_start)
        edittexts!![1] = view!!.findViewById<EditText>(R.id.setting_137_1_end)
        edittexts!![2] = view!!.findViewById<EditText>(R.id.setting_137_2_start)
        edittexts!![3] = view!!.findViewById<EditText>(R.id.setting_137_2_end)
        edittexts!![4] = view!!.findViewById<EditText>(R.id.setting_137_3_start)
        edittexts!![5] = view!!.findViewById<EditText>(R.id.setting_137_3_end)

    }

    /**
     * True for an empty pair or a filled pair such as 5 and 12. False for 0 and 3, for 8 and 4, or
     * when only one field is filled.
     */
    private fun checkGroupStatus(start: String, end: String): Boolean {
        return (TextUtils.isEmpty(start) && TextUtils.isEmpty(end)) || (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)
                && start.toInt() >= 1 && end.toInt() >= start.toInt())
    }


    fun handleFinishBtn() {
        // Bytes 0–2 are fixed (0x00, 1, 13). Bytes 3–14 hold two bytes for each of the six fields,
        // so the initial 0 at index 3 is overwritten or kept as padding.
        val cmd = byteArrayOf(0x00, 1, 13, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0)
        var value: Int
        //检测合法性
        var hasNoValue = true
        // At least one field must be filled; six empty fields are rejected before any pair check
        // runs.
        if (edittexts != null) {
            for (tmp in edittexts!!) {
                if (!TextUtils.isEmpty(tmp!!.text.toString())) {
                    hasNoValue = false
                    break
                }
            }
            if (hasNoValue) {
                ToastUtil.showToastShort(R.string.tip_setting_137_input_err_novalue)
                return
            }
            if (!checkGroupStatus(edittexts!![0]!!.text.toString(), edittexts!![1]!!.text.toString())) {
                ToastUtil.showToastShort("播放段落一输入不正确！")
                return
            }
            if (!checkGroupStatus(edittexts!![2]!!.text.toString(), edittexts!![3]!!.text.toString())) {
                ToastUtil.showToastShort("播放段落二输入不正确！")
                return
            }
            if (!checkGroupStatus(edittexts!![4]!!.text.toString(), edittexts!![5]!!.text.toString())) {
                ToastUtil.showToastShort("播放段落三输入不正确！")
                return
            }
            // Each field takes two bytes, high byte first, starting at index 3. An empty field
            // skips its two slots and leaves them zero. For example, start1 = 300 = 0x012C sets
            // cmd[3] = 0x01 and cmd[4] = 0x2C.
            var index = 3
            for (tmp in edittexts!!) {
                if (TextUtils.isEmpty(tmp!!.text.toString())) {
                    index += 2
                    continue
                }
                value = tmp.text.toString().toInt()
                cmd[index++] = (value shr 8).toByte()
                cmd[index++] = value.toByte()
            }
            // Sent with a null callback, so the device's response is not handled here.
            BluetoothClient.getInstance().sendCustomCmd(cmd, null)
        }
    }

}
