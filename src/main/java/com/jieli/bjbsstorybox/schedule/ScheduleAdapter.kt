/*
 * Binds each ScheduleBean to one item_schedle row: title, weekday label, zero-padded time span and
 * program number range, with the delete icon's clicks routed to the adapter's child click
 * listener.
 */
package com.jieli.bjbsstorybox.schedule

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jieli.bjbsstorybox.R

class ScheduleAdapter(data: MutableList<ScheduleBean>?): BaseQuickAdapter<ScheduleBean, BaseViewHolder>(R.layout.item_schedle,data) {

    override fun convert(helper: BaseViewHolder?, item: ScheduleBean?) {
        if (item!=null&&helper!=null){
            helper.setText(R.id.tv_schedule_title,item.title)
            // date counts from 1, so subtracting 1 passes weekIndexToString a zero-based index,
            // e.g. 1 becomes 0.
            helper.setText(R.id.tv_schedule_date,timeToString(item.date-1))
            // Hours 8, 5 and 9, 30 render as "08:05 - 09:30".
            val time = String.format("%02d:%02d - %02d:%02d",item.bHour,item.bMin,item.eHour,item.eMin)
            helper.setText(R.id.tv_schedule_time,time)
            helper.addOnClickListener(R.id.iv_schedule_del)
            helper.setText(R.id.tv_schedule_num,item.bNum.toString()+" - "+item.eNum.toString())
        }
    }

    private fun timeToString(time:Int):String{
        return ScheduleManager.weekIndexToString(time)
    }
}
