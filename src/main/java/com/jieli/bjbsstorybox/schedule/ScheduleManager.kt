/*
 * Keeps the schedule list as Gson JSON in shared preferences and builds the custom Bluetooth
 * commands that start, stop and request schedules. startScheduleCheck polls the stored list on an
 * RxJava interval. When the current minute on a schedule's weekday matches its begin or end time,
 * it sends a start or a stop. currentPlanIndex records the started schedule, so repeated ticks do
 * not resend that start. Every command response triggers a list request, whose reply
 * ScheduleFragment parses and saves; startScheduleCheck pairs with stopScheduleCheck, and init
 * with release.
 */
package com.jieli.bjbsstorybox.schedule

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.text.TextUtils
import com.google.gson.Gson
import com.jieli.bjbsstorybox.bluetooth.BluetoothClient
import com.jieli.bjbsstorybox.bluetooth.BluetoothEventCallbackImpl
import com.jieli.bjbsstorybox.utils.Constant
import com.jieli.bjbsstorybox.utils.ContextUtil
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback
import com.jieli.component.Logcat
import com.jieli.component.utils.PreferencesHelper
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.nio.charset.Charset
import java.util.Calendar
import java.util.concurrent.TimeUnit

object ScheduleManager {


    /**
     * Index of the schedule last started, or -1 when none is running.
     */
    private var currentPlanIndex = -1

    /**
     * Registered by init; it adds nothing to the base class's onConnection.
     */
    private val callback = object : BluetoothEventCallbackImpl() {
        override fun onConnection(device: BluetoothDevice?, status: Int) {
            super.onConnection(device, status)
        }
    }

    fun init() {
        BluetoothClient.getInstance().registerEventListener(callback)
    }

    fun release() {
        BluetoothClient.getInstance().unregisterEventListener(callback)
    }


    fun getScheduleList(): List<ScheduleBean> {
        val schedules: String? =
                PreferencesHelper.getSharedPreferences(ContextUtil.getContext()).getString(Constant.KEY_SCHEDULES, "")
        // A missing or empty preference gives an empty list; otherwise the JSON is read as
        // Schedules and its data is returned.
        return if (TextUtils.isEmpty(schedules)) ArrayList()
        else Gson().fromJson(schedules, Schedules::class.java).data
    }

    fun saveSchedules(schedules: Schedules) {
        PreferencesHelper.putStringValue(ContextUtil.getContext(), Constant.KEY_SCHEDULES, Gson().toJson(schedules))
    }
    /**
     * Wraps the list in Schedules, so both overloads write the same JSON shape that
     * getScheduleList reads.
     */
    fun saveSchedules(schedules: List<ScheduleBean>) {
        PreferencesHelper.putStringValue(ContextUtil.getContext(), Constant.KEY_SCHEDULES, Gson().toJson(Schedules(schedules)))
    }


    /**
     * 周1->0，周2->1，周3->2，周4->3，周5->4，周6->5，周日->6
     */
    fun weekIndexToString(date: Int): String {
        val week = arrayOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
        var pos = date
        // Out-of-range values are clamped: -3 gives index 0 and 9 gives index 6.
        if (pos < 0) pos = 0
        if (pos > 6) pos = 6
        return week[pos]
    }

    private var disposable: Disposable? = null;
    fun startScheduleCheck() {
        // The first tick comes after 10 seconds and then every 20, so each minute sees about three
        // ticks, which is why starts are guarded by currentPlanIndex.
        disposable = Observable.interval(10, 20, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(object : Consumer<Long> {
                    override fun accept(t: Long) {
                        val scheduleList: List<ScheduleBean> = getScheduleList();
                        // DAY_OF_WEEK is 1 for Sunday; this gives Monday 1 ... Sunday 7, as
                        // ScheduleBean.date counts.
                        val week: Int = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
                        Logcat.e("sen","check->week="+week+"\thour="+ Calendar.getInstance().get(Calendar.HOUR_OF_DAY)+"\tmin="+Calendar.getInstance().get(Calendar.MINUTE))

                        // Seconds and milliseconds are zeroed, so curTime and the times built from
                        // this calendar compare at minute precision; e.g. 08:30:40 matches a begin
                        // time of 08:30.
                        val tempCalendar = Calendar.getInstance()
                        tempCalendar.set(Calendar.MILLISECOND, 0)
                        tempCalendar.set(Calendar.SECOND, 0)
                        val curTime = tempCalendar.timeInMillis
                        for (schedule in scheduleList) {
                            if (schedule.date == week) {
                                // The same calendar is reused and only hour and minute change, so
                                // begin and end both fall on today's date.
                                tempCalendar.set(Calendar.HOUR_OF_DAY, schedule.bHour)
                                tempCalendar.set(Calendar.MINUTE, schedule.bMin)
                                val startTime = tempCalendar.timeInMillis
                                tempCalendar.set(Calendar.HOUR_OF_DAY, schedule.eHour)
                                tempCalendar.set(Calendar.MINUTE, schedule.eMin)
                                val endTime = tempCalendar.timeInMillis
                                // Begin is checked first, so a schedule whose begin and end are
                                // equal only gets the start.
                                if (curTime == startTime) {
                                    sendStartPlanCmdToDevice(schedule)
                                } else if (curTime == endTime) {
                                    sendStopPlanCmdToDevice(schedule)
                                }
                            }
                        }
                    }
                })
    }

    /**
     * Does nothing when the check was never started or is already disposed.
     */
    fun stopScheduleCheck() {
        disposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    fun sendStartPlanCmdToDevice(scheduleBean: ScheduleBean) {
        Logcat.e("sen","-----sendStartPlanCmdToDevice  --- ")
        // A start is skipped when this schedule index is already the current plan, so repeated
        // ticks in the same minute send it once; its stop clears the current plan.
        if(currentPlanIndex!=scheduleBean.index) {
            currentPlanIndex = scheduleBean.index
            Logcat.e("sen","-----sendStartPlanCmdToDevice--- 1-- ")
            sendCmdToDevice(1,scheduleBean)
        }
    }

    fun sendStopPlanCmdToDevice(scheduleBean: ScheduleBean) {
        Logcat.e("sen","-----sendStopPlanCmdToDevice--- ")
        // Its end lets the same schedule start again when it next comes due.
        if (currentPlanIndex == scheduleBean.index) currentPlanIndex = -1
        // Unlike the guarded start, the stop is sent on every tick within the end minute.
        sendCmdToDevice(2,scheduleBean)
    }

    fun sendCmdToDevice(operate: Int, scheduleBean: ScheduleBean) { // operate 1：开启 2：关闭

        // Header 0,1,2, then operate and the schedule index; a stop carries only these 5 bytes.
        var params = byteArrayOf(0, 1, 2, operate.toByte(), scheduleBean.index.toByte())
        Logcat.e("sen","-----sendCmdToDevice--- "+(operate == 1))
        if (operate == 1) //开启 更新信息
        {
            // The appended bytes follow the record layout ScheduleFragment parses, after the index
            // already in the header: times, date, bNum and eNum big-endian, title length, then the
            // GBK title.
            val title: ByteArray = scheduleBean.title.toByteArray(Charset.forName("gbk"))
            // Only the low 8 bits of the byte count are kept; e.g. a 300-byte title sends a length
            // of 44.
            val titleLen: Byte = title.size.toByte() //txt长度
            params = params + scheduleBean.bHour.toByte() + scheduleBean.bMin.toByte() + scheduleBean.eHour.toByte() + scheduleBean.eMin.toByte() + scheduleBean.date.toByte() +
                    scheduleBean.bNum.shr(8).and(0xff).toByte() + scheduleBean.bNum.and(0xff).toByte() + scheduleBean.eNum.shr(8).and(0xff).toByte() + scheduleBean.eNum.and(0xff).toByte() + titleLen + title
        }


        BluetoothClient.getInstance().sendCustomCmd(params, object : CommandCallback {
            override fun onCommandResponse(commandBase: CommandBase?) {
                // Any response re-requests the list 50 ms later, whatever its content; errors send
                // nothing.
                Handler().postDelayed({ sendGetScheduleListCmd() }, 50)
            }

            override fun onErrCode(p0: BaseError?) {
            }
        })
    }

    /**
     * Counts up from 1 while the stored indexes run 1, 2, 3 in order and returns the first gap:
     * [1,2,4] gives 3, [2,3] gives 1, and an empty list gives 1. It relies on the stored list
     * being sorted by index.
     */
    fun getAddIndex(): Int {
        val scheduleList: List<ScheduleBean> = getScheduleList();
        var i = 0
        var addIndex = 1
        while ((i < scheduleList.size && addIndex == scheduleList.get(i).index)) {
            addIndex++
            i++
        }
        Logcat.e("sen","getAddIndex--->"+addIndex.toString())
        return addIndex
    }

    fun sendGetScheduleListCmd() {
        Logcat.e("sen","读取计划列表")
        // Uses the same layout as sendCmdToDevice, with operate 3 and no index; with no callback,
        // the answer arrives only through registered event listeners such as ScheduleFragment's.
        BluetoothClient.getInstance().sendCustomCmd(byteArrayOf(0, 1, 2, 3),null)
    }

}
