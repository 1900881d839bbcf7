/*
 * Edits one plan through the single working bean. onCreate picks that bean and copies its fields
 * into the views. save checks the typed text, copies the view values back into the bean, and hands
 * it to ScheduleManager. The send only happens after BluetoothClient reports the connection. So
 * the activity closes only on a path where the command was issued.
 */
package com.jieli.bjbsstorybox.schedule

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import com.jieli.bjbsstorybox.R
import com.jieli.bjbsstorybox.base.BaseActivity
import com.jieli.bjbsstorybox.bluetooth.BluetoothClient
import com.jieli.bjbsstorybox.bluetooth.ConnectedCheck
import com.jieli.component.utils.ToastUtil
import java.nio.charset.Charset

/**
 * Adds or edits a plan. Extra "is_add" tells which; "index" is the free plan number for an add and
 * the plan's position in the stored list for an edit. Save sends the plan to the speaker and
 * closes; the plan list is read back from the speaker after its answer.
 */
class ScheduleEditActivity : BaseActivity() {

    /**
     * Set in onCreate before any view is filled, so save always finds it initialised.
     */
    private lateinit var bean: ScheduleBean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule_edit)
        val isAdd = intent.getBooleanExtra("is_add", true)
        // With no extra the index defaults to 1, which is also the add default above.
        val index = intent.getIntExtra("index", 1)
        val stored = ScheduleManager.getScheduleList()
        // An edit whose index falls outside the stored list is treated as a new plan, so a stale
        // index does not throw here.
        bean = if (isAdd || index !in stored.indices) ScheduleBean(index, "", 1, 8, 0, 9, 0, 1, 1) else stored[index].copy()
        findViewById<TextView>(R.id.tv_schedule_edit_title).text = if (isAdd) "添加计划" else "编辑计划"
        findViewById<View>(R.id.btn_schedule_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_schedule_save).setOnClickListener { save() }

        findViewById<EditText>(R.id.et_schedule_title).setText(bean.title)
        findViewById<Spinner>(R.id.sp_schedule_date).apply {
            adapter = ArrayAdapter(this@ScheduleEditActivity, android.R.layout.simple_spinner_item,
                    (0..6).map { ScheduleManager.weekIndexToString(it) })
            // date is stored one-based while spinner positions start at 0. That is why one is
            // taken off here and added back in save; a date of 1 selects position 0.
            setSelection(bean.date - 1)
        }
        picker(R.id.np_schedule_begin_hour, 23, bean.bHour)
        picker(R.id.np_schedule_begin_min, 59, bean.bMin)
        picker(R.id.np_schedule_end_hour, 23, bean.eHour)
        picker(R.id.np_schedule_end_min, 59, bean.eMin)
        findViewById<EditText>(R.id.et_schedule_bnum).setText(bean.bNum.toString())
        findViewById<EditText>(R.id.et_schedule_enum).setText(bean.eNum.toString())
    }

    /**
     * The range is set before the value because NumberPicker clamps a value to its current bounds.
     * A value of 45 set against the earlier range could otherwise be cut short.
     */
    private fun picker(id: Int, max: Int, value: Int) = findViewById<NumberPicker>(id).apply {
        minValue = 0
        maxValue = max
        this.value = value
    }

    private fun save() {
        val title = findViewById<EditText>(R.id.et_schedule_title).text.toString()
        val bNum = findViewById<EditText>(R.id.et_schedule_bnum).text.toString()
        val eNum = findViewById<EditText>(R.id.et_schedule_enum).text.toString()
        // The frame carries the title length in one byte and each programme number in two.
        if (title.toByteArray(Charset.forName("gbk")).size > 255) {
            ToastUtil.showToastShort("计划名称过长")
            return
        }
        // Empty fields are rejected before toInt is called. Values above 65535, the largest that
        // fits two bytes, are also turned away.
        if (TextUtils.isEmpty(bNum) || TextUtils.isEmpty(eNum) || bNum.toInt() > 65535 || eNum.toInt() > 65535) {
            ToastUtil.showToastShort("请输入0-65535的节目号")
            return
        }
        // The bean is written only after both checks pass, so a rejected save leaves it as it was.
        bean.title = title
        bean.date = findViewById<Spinner>(R.id.sp_schedule_date).selectedItemPosition + 1
        bean.bHour = findViewById<NumberPicker>(R.id.np_schedule_begin_hour).value
        bean.bMin = findViewById<NumberPicker>(R.id.np_schedule_begin_min).value
        bean.eHour = findViewById<NumberPicker>(R.id.np_schedule_end_hour).value
        bean.eMin = findViewById<NumberPicker>(R.id.np_schedule_end_min).value
        bean.bNum = bNum.toInt()
        bean.eNum = eNum.toInt()
        // sendCmdToDevice and finish run only inside connected(). If that callback does not come,
        // the page stays open with its edits.
        BluetoothClient.getInstance().checkConnected(object : ConnectedCheck {
            override fun connected() {
                ScheduleManager.sendCmdToDevice(1, bean)
                finish()
            }
        })
    }
}
