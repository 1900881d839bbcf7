package com.jieli.bjbsstorybox.schedule

/**
 * Holds one schedule entry; times are hour and minute pairs, and bNum to eNum is the programme
 * range.
 */
data class ScheduleBean(
     var index:Int,
     var title:String, //计划名称
     var date:Int,     //周一~周日，从1开始
     var bHour:Int,    //开始时
     var bMin:Int,     //开始分钟
     var eHour:Int,    //结束小时
     var eMin:Int,     //结束分钟
     var bNum:Int,     //节目开始
     var eNum:Int      //节目结束
)
