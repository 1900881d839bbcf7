/*
 * Presents a remote-control screen whose buttons send short custom Bluetooth commands to the
 * connected device, and whose dialogs set the device's timed power-on or power-off and an A-B
 * repeat range. init tags each button with a command code and routes clicks to onClick. After a
 * connection check, onClick either opens another screen, sends a request, or sends the three-byte
 * frame 0x00 0x01 code. Replies arrive through callback.onDeviceCommand, which parses the same
 * 0x00 0x01 prefix and opens the matching dialog, whose confirm button sends the chosen values
 * back. playControlCallback keeps totalTime and currentTiem current so the A-B dialog can size its
 * range bar.
 */
package com.jieli.bjbsstorybox.remotecontrol

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import cn.qqtheme.framework.widget.WheelView

import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.jieli.bjbsstorybox.CommonActivity
import com.jieli.bjbsstorybox.R
import com.jieli.bjbsstorybox.base.BaseFragment
import com.jieli.bjbsstorybox.bluetooth.BluetoothClient
import com.jieli.bjbsstorybox.bluetooth.BluetoothEventCallbackImpl
import com.jieli.bjbsstorybox.bluetooth.ConnectedCheck
import com.jieli.bjbsstorybox.bluetooth.bean.MusicStatusInfo
import com.jieli.bjbsstorybox.playcontroller.PlayControlCallback
import com.jieli.bjbsstorybox.playcontroller.PlayControlImpl
import com.jieli.bjbsstorybox.utils.Constant
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.bean.command.CustomCmd
import com.jieli.bluetooth.utils.CommonUtil
import com.jieli.component.Logcat
import com.jieli.component.utils.ToastUtil
import com.jieli.filebrowse.CHexConverUtil
import com.jieli.jl_dialog.Jl_Dialog
import com.jieli.jl_dialog.interfaces.OnViewClickListener
import com.kyleduo.switchbutton.SwitchButton

import java.io.File
import java.nio.charset.Charset
import java.util.ArrayList

/**
 * Fragment that is its own click listener for every tagged button, so one onClick dispatches all
 * of them by tag.
 */
class RemoteControlFragment: BaseFragment() ,View.OnClickListener{
    /**
     * Command codes, stored as view tags and sent as the third byte of each frame; device replies
     * are matched against the same codes in data[2]. All values lie between 0x04 and 0x17, so each
     * fits in a signed byte.
     */
    companion object {
        @JvmStatic
        fun newInstance() =
                RemoteControlFragment()
        /**
         * 电源
         */
        const val CMD_POWER : Int = 0x04

        /**
         * 儿童锁
         */
        const val CMD_CHILD_LOCK : Int = 0x05

        /**
         * 模式
         */
        const val CMD_MODE : Int = 0x06

        /**
         * 号码
         */
        const val CMD_NUM : Int = 0x07

        /**
         * 字幕
         */
        const val CMD_SUBTITLS : Int = 0x08

        /**
         * 播放模式
         */
        const val CMD_PLAYMODE : Int = 0x09

        /**
         * A与B复读
         */
        const val CMD_A_B : Int = 0x0a

        /**
         * 菜单
         */
        const val CMD_MENU : Int = 0x0b

        /**
         * 返回
         */
        const val CMD_BACK : Int = 0x0c

        /**
         * 设置
         */
        const val CMD_SETTING : Int = 0x0d

        /**
         * 定时开机
         */
        const val CMD_TIME_BOOT : Int = 0x0e

        /**
         * 录音
         */
        const val CMD_RECORD : Int = 0x0f

        /**
         * 播放返回
         */
        const val CMD_TIME_BACk : Int = 0x10

        /**
         * 收音机
         */
        const val CMD_RADIO : Int = 0x11

        /**
         * 确认
         */
        const val CMD_COMFIRM : Int = 0x12

        /**
         * 上一曲
         */
        const val CMD_LAST : Int = 0x13

        /**
         * 下一曲
         */
        const val CMD_NEXT : Int = 0x14

        /**
         * 快进
         */
        const val CMD_FORWARD : Int = 0x15

        /**
         * 快退
         */
        const val CMD_PLAYBACK : Int = 0x16

        /**
         * 定时关机
         */
        const val CMD_TIME_SHUTDOWN : Int = 0x17
    }

    /**
     * Track length in milliseconds, taken from onTimeChange; it starts at 2 * 60 * 1000 = 120000
     * and is reset to that value in getAAndBDialogView when it is 0.
     */
    private var totalTime: Int = 2 * 60 * 1000
    /**
     * Current play position in milliseconds, from onTimeChange; it becomes the initial A point of
     * the range bar.
     */
    private var currentTiem = 0
    /**
     * Wheels of the most recently built time dialog; the confirm button reads their selectedIndex
     * as the hour and minute.
     */
    private var bhour: WheelView? = null
    private var bmin: WheelView? = null
    /**
     * A and B points of the repeat range in whole seconds, set by getAAndBDialogView and by the
     * range bar listener; -1 until the first A-B dialog is built.
     */
    var left = -1
    var right = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_remote_control, container, false)
    }

    /**
     * init runs first so the views are tagged and wired before any device event can arrive through
     * the two listeners registered next.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
        BluetoothClient.getInstance().registerEventListener(callback)
        PlayControlImpl.getInstance().registerPlayControlListener(playControlCallback)
    }

    /**
     * Listeners are removed here because they reach into the view and dialogs, which do not
     * outlive the view.
     */
    override fun onDestroyView() {
        BluetoothClient.getInstance().unregisterEventListener(callback)
        PlayControlImpl.getInstance().unregisterPlayControlListener(playControlCallback)
        super.onDestroyView()
    }

    /**
     * Tags are set before listeners because onClick chooses its action solely from v.tag; an
     * untagged view routed to onClick would reach the else branch.
     */
    fun init() {
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_power)?.tag = CMD_POWER
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_child_lock)?.tag = CMD_CHILD_LOCK
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_mode)?.tag = CMD_MODE
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_num)?.tag = CMD_NUM
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_subitles)?.tag = CMD_SUBTITLS
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_playmode)?.tag = CMD_PLAYMODE
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_a_and_b)?.tag = CMD_A_B
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_menu)?.tag = CMD_MENU
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_back)?.tag = CMD_BACK
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_setting)?.tag = CMD_SETTING
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_timer_on)?.tag = CMD_TIME_BOOT
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_timer_off)?.tag = CMD_TIME_SHUTDOWN
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_recorder)?.tag = CMD_RECORD
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_time)?.tag = CMD_TIME_BACk
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_radio)?.tag = CMD_RADIO
        view?.findViewById<TextView>(R.id.btn_remote_control_fast_back)?.tag = CMD_PLAYBACK
        view?.findViewById<TextView>(R.id.btn_remote_control_fast)?.tag = CMD_FORWARD
        view?.findViewById<TextView>(R.id.btn_remote_control_prev)?.tag = CMD_LAST
        view?.findViewById<TextView>(R.id.btn_remote_control_next)?.tag = CMD_NEXT
        view?.findViewById<TextView>(R.id.tv_remote_control_comfirm)?.tag = CMD_COMFIRM

        view?.findViewById<LinearLayout>(R.id.ll_remote_control_power)?.setOnClickListener(this)
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_child_lock)?.setOnClickListener(this)
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_mode)?.setOnClickListener(this)
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_num)?.setOnClickListener(this)
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_subitles)?.setOnClickListener(this)
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_playmode)?.setOnClickListener(this)
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_a_and_b)?.setOnClickListener(this)
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_menu)?.setOnClickListener(this)
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_back)?.setOnClickListener(this)
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_setting)?.setOnClickListener(this)
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_timer_on)?.setOnClickListener(this)
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_timer_off)?.setOnClickListener(this)
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_recorder)?.setOnClickListener(this)
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_time)?.setOnClickListener(this)
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_radio)?.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.btn_remote_control_fast_back)?.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.btn_remote_control_fast)?.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.btn_remote_control_prev)?.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.btn_remote_control_next)?.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.tv_remote_control_comfirm)?.setOnClickListener(this)
        // Volume buttons bypass tag dispatch and call the client directly, but only once
        // checkConnected reports a connection.
        view?.findViewById<ImageButton>(R.id.iv_remove_control_volume_add)?.setOnClickListener{
            BluetoothClient.getInstance().checkConnected(object : ConnectedCheck{
                override fun connected() {
                    BluetoothClient.getInstance().adjustVolmeUp()
                }
            })
        }
        view?.findViewById<ImageButton>(R.id.iv_remove_control_volume_down)?.setOnClickListener{
            BluetoothClient.getInstance().checkConnected(object : ConnectedCheck{
                override fun connected() {
                    BluetoothClient.getInstance().adjustVolmeDown()
                }
            })
        }
        // Replaces the listener set on this row above, because a view keeps only its latest click
        // listener, so the subtitle row never reaches onClick. It switches the activity's
        // vp_container pager to page 1 when a lyric cache folder exists, and otherwise shows a
        // toast.
        view?.findViewById<LinearLayout>(R.id.ll_remote_control_subitles)?.setOnClickListener{
            BluetoothClient.getInstance().checkConnected(object : ConnectedCheck{
                override fun connected() {
                    if (isHasLrc()) {
                        activity?.findViewById<ViewPager>(R.id.vp_container)?.setCurrentItem(1, false)
                    } else {
                        ToastUtil.showToastShort("没有歌词文件")
                    }
                }
            })
        }
    }

    /**
     * Tags are boxed Int constants, so when compares them by value. The else branch turns the tag
     * into a byte through its decimal text, for example CMD_NEXT 0x14 becomes "20" and then byte
     * 20, and sends it as a plain command frame.
     */
    override fun onClick(v: View?) {
        BluetoothClient.getInstance().checkConnected(object : ConnectedCheck{
            override fun connected() {
                // The null check sits inside connected(), so it runs only after the connection
                // check succeeds.
                if (v == null) return
                when(v.tag) {
                    CMD_TIME_BOOT ->  queryTimeBoot()
                    CMD_TIME_SHUTDOWN -> queryTimeShutdown()
                    CMD_SETTING -> to137SettingFragment()
                    CMD_A_B -> sendReadAAndBCmdToDevice()
                    CMD_NUM -> toNUmFragment()
                    else -> sendCmdToDevice(v.tag.toString().toByte())
                }
            }
        })
    }

    /**
     * Returns true only when connected, the device name is non-null and the lyric cache folder for
     * that name exists. Only the folder's presence is checked, not whether it holds files.
     */
    fun isHasLrc(): Boolean {
        if(BluetoothClient.getInstance().isConnected) {
            BluetoothClient.getInstance().deviceInfo.name?.let{
                // The name's bytes, in the platform default charset, are turned into text by
                // byte2HexStr; that text is the folder name under cacheDir/packageName/lrcCache.
                val fileLegalName = CHexConverUtil.byte2HexStr(it.toByteArray(Charset.defaultCharset()), it.toByteArray(Charset.defaultCharset()).size)
                val dirPath = "${CommonUtil.getMainContext().cacheDir.path}${File.separator}${CommonUtil.getMainContext().getPackageName()}${File.separator}lrcCache${File.separator}${fileLegalName}"
                val dir = File(dirPath)
                return dir.exists()
            }
        }

        return false
    }

    private val callback: BluetoothEventCallbackImpl = object : BluetoothEventCallbackImpl() {
        // Adds nothing to the base handling of music status.
        override fun onMusicStatusChange(statusInfo: MusicStatusInfo?) {
            super.onMusicStatusChange(statusInfo)
        }

        // Only commands with id 255 are handled, and they are cast to CustomCmd. The payload
        // layout is data[0]=0x00, data[1]=0x01, data[2] = command code read as 0..255, and data[3]
        // = operation. Operation 0x01 is a timer query reply, 0x02 is a timer set result, and 0x03
        // is the A-B state.
        override fun onDeviceCommand(device: BluetoothDevice?, cmd: CommandBase?) {
            super.onDeviceCommand(device, cmd)
            if (cmd == null) return
            if (cmd.id == 255) {
                val param = (cmd as CustomCmd).param
                val data = param.data

                // Frames shorter than four bytes carry no operation byte and are dropped.
                if (data == null || data.size < 4) return
                if (data[0].toInt() == 0x00 && data[1].toInt() == 0x01) {
                    when(data[2].toInt() and 0xff) {
                        // One branch serves both timers; isShutdown records which one so the
                        // dialog's confirm sends the matching code back. For example, 00 01 17 01
                        // 01 07 1E opens the shutdown dialog with the switch on, hour index 7 and
                        // minute index 30.
                        CMD_TIME_BOOT, CMD_TIME_SHUTDOWN -> {
                            val isShutdown = (data[2].toInt() and 0xff) == CMD_TIME_SHUTDOWN
                                if (data[3].toInt() == 0x01) {
                                    var hourValue: Byte = 0
                                    var minValue: Byte = 0
                                    var status = false
                                    // Only a seven-byte reply carries status, hour and minute; any
                                    // other length opens the dialog with the switch off at index 0
                                    // and 0.
                                    if (data.size == 7) {
                                        status = data[4].toInt() == 0x01
                                        hourValue = data[5]
                                        minValue = data[6]
                                    }
                                    showTimeBootOrShutdownDialog(isShutdown, status, hourValue, minValue)
                                } else if (data[3].toInt() == 0x02) {
                                    ToastUtil.showToastShort(if (data[4].toInt() == 0x01) R.string.tip_setting_success else R.string.tip_setting_fail)
                                }
                        }
                        CMD_A_B -> {
                            if (data[3].toInt() == 0x03) {
                                // data[4] equal to 0x01 opens the dialog in reading mode, where
                                // its right button stops the repeat instead of setting a new
                                // range.
                                showAAndBDialog(data[4].toInt() == 0x01)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the latest position and length in milliseconds; nothing is redrawn here, and the
     * values are only read when an A-B dialog is built.
     */
    private val playControlCallback = object : PlayControlCallback() {
        override fun onTimeChange(current: Int, total: Int) {
            super.onTimeChange(current, total)
            Logcat.e("tiem", "onTimeChange current=$current\ttotal=$total")
            totalTime = total
            currentTiem = current
        }
    }

    private fun queryTimeBoot() {
        BluetoothClient.getInstance().sendCustomCmd(byteArrayOf(), null)
    }

    private fun queryTimeShutdown() {
        BluetoothClient.getInstance().sendCustomCmd(byteArrayOf(), null)
    }

    private fun sendCmdToDevice(cmd: Byte) {
        // Sends the frame from buildCmd without a response callback, so any reply can only arrive
        // through onDeviceCommand.
        BluetoothClient.getInstance().sendCustomCmd(buildCmd(cmd), null)
    }

    /**
     * Frame is prefix 0x00 0x01 followed by the code; for example CMD_POWER gives 00 01 04.
     */
    private fun buildCmd(cmd: Byte): ByteArray {
        return byteArrayOf(0x00, 0x01, cmd)
    }

    /**
     * Opens CommonActivity, passing in extras the layout id to inflate and the screen title.
     */
    private fun toNUmFragment() {
        val intent = Intent(activity, CommonActivity::class.java)
        intent.putExtra(Constant.KEY_INFLATE_VIEW_ID, R.layout.view_stub_fragment_num)
        intent.putExtra(Constant.KEY_COMMON_ACTIVITY_TITLE, getString(R.string.schedule_num))
        activity?.startActivity(intent)
    }

    private fun to137SettingFragment() {
        val intent = Intent(activity, CommonActivity::class.java)
        intent.putExtra(Constant.KEY_INFLATE_VIEW_ID, R.layout.view_stub_fragment_137setting)
        intent.putExtra(Constant.KEY_COMMON_ACTIVITY_TITLE, getString(R.string.remote_control_setting))
        activity?.startActivity(intent)
    }

    /**
     * Holds at most one A-B dialog; showAAndBDialog drops it and builds a new one each time.
     */
    private var aAndBDialog: Jl_Dialog? = null
    /**
     * The dialog is rebuilt on every call so its range bar reflects the current totalTime and
     * currentTiem. isReading fixes, at build time, whether the right button stops the repeat or
     * sends a new range.
     */
    private fun showAAndBDialog(isReading: Boolean) {
        aAndBDialog?.let {
            if (it.isShow()) {
                it.dismiss()
            }
        }
        aAndBDialog = null
        // Always true after the reset above, so a fresh dialog is built on every call.
        if (aAndBDialog == null) {
            aAndBDialog = Jl_Dialog.Builder()
                    .title("")
                    .left(getString(R.string.back))
                    .right(if (isReading) "" else "")
                    .rightColor(resources.getColor(R.color.dialog_right_btn))
                    .leftColor(resources.getColor(R.color.dialog_left_btn))
                    .contentLayoutView(getAAndBDialogView())
                    .leftClickListener(object : OnViewClickListener{
                        override fun onClick(button: View?, dialog: DialogFragment) {
                            dialog.dismiss()
                        }
                    })
                    .rightClickListener(object : OnViewClickListener{
                        override fun onClick(button: View?, dialog: DialogFragment) {
                            if (isReading) {
                                sendStopAAndBCmdToDevice()
                            } else {
                                // A new range is sent only when A and B differ; for example left
                                // 10 and right 10 give a toast, and the dialog still closes.
                                if (!(left == right)) {
                                    sendAAndBCmdToDevice()
                                } else {
                                    ToastUtil.showToastShort("")
                                }
                            }
                            dialog.dismiss()
                        }
                    }).build()
        }

        aAndBDialog?.let {
            if (!it.isShow()) {
                it.show(childFragmentManager, "aAndBDialog")
            }
        }
    }

    private fun sendAAndBCmdToDevice()  {
        BluetoothClient.getInstance().sendCustomCmd(byteArrayOf(), null)
    }

    private fun sendStopAAndBCmdToDevice() {
        BluetoothClient.getInstance().sendCustomCmd(byteArrayOf(), null)
    }

    /**
     * Refreshes play control before sending the read request; the dialog opens later from callback
     * when an operation 0x03 reply arrives.
     */
    private fun sendReadAAndBCmdToDevice() {
        PlayControlImpl.getInstance().refresh()
        BluetoothClient.getInstance().sendCustomCmd(byteArrayOf(), null)
    }

    /**
     * Frame layout is 00 01 cmd 02 status hour min, the same seven-byte layout as a query reply,
     * but with operation 0x02. For example, power-on enabled at 6:45 sends 00 01 0E 02 01 06 2D.
     */
    private fun sendTimeCountCmdToDevice(cmd: Int, status: Boolean, hour: Byte, min: Byte) {
        BluetoothClient.getInstance().sendCustomCmd(byteArrayOf(0x00
                , 0x01
                , cmd.toByte()
                , 0x02
                , if (status) 0x01.toByte() else 0x00
                , hour
                , min), null)
    }

    private var timeCountDialog: Jl_Dialog? = null
    /**
     * Any open timer dialog is dismissed and rebuilt, so bhour and bmin always refer to the wheels
     * of the dialog now shown. parent is captured so the confirm button reads the switch of this
     * dialog's own view.
     */
    private fun showTimeBootOrShutdownDialog(shutdown: Boolean, status: Boolean, hour: Byte, min: Byte) {
        timeCountDialog?.let {
            if (it.isShow) {
                it.dismiss()
            }
            timeCountDialog = null
        }
        if (timeCountDialog == null) {
            val parent = getTimeCountDialogView(status, hour.toInt(), min.toInt())
            timeCountDialog = Jl_Dialog.Builder()
                    .title("")
                    .left(getString(R.string.back))
                    .right("")
                    .rightColor(resources.getColor(R.color.dialog_right_btn))
                    .leftColor(resources.getColor(R.color.dialog_left_btn))
                    .contentLayoutView(parent)
                    .leftClickListener(object : OnViewClickListener{
                        override fun onClick(button: View?, dialog: DialogFragment) {
                            dialog.dismiss()
                        }
                    })
                    .rightClickListener(object : OnViewClickListener{
                        override fun onClick(button: View?, dialog: DialogFragment) {
                            // Wheel items are 0..23 and 0..59 in order, so the selected index is
                            // the hour or minute itself; a missing wheel gives 0.
                            val selectedTimeHour = bhour?.selectedIndex?: 0
                            val selectedTimeMin = bmin?.selectedIndex?: 0
                            val checked = parent.findViewById<SwitchButton>(R.id.sw_time_count_setting).isChecked
                            Logcat.e("", "selected time hour=$selectedTimeHour\tmin=$selectedTimeMin")
                            // The code sent depends on which dialog was opened, not on the switch,
                            // and the switch state goes in as the status byte.
                            sendTimeCountCmdToDevice(if(shutdown) CMD_TIME_SHUTDOWN else CMD_TIME_BOOT, checked, selectedTimeHour.toByte(), selectedTimeMin.toByte())
                            dialog.dismiss()
                        }
                    }).build()
        }

        timeCountDialog ?.let {
            if (!it.isShow) {
                it.show(childFragmentManager, "timeCountDialog")
            }
        }
    }

    /**
     * Builds 24 hour items and 60 minute items, stores the two wheels in the fields before styling
     * them, and preselects the device's values by index. The switch is set without animation, and
     * its change listener does nothing, so its state matters only when confirm reads it.
     */
    private fun getTimeCountDialogView(status: Boolean, hour: Int, min: Int) : View {
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_time_count, null, false)
        val hours = ArrayList<String>()
        val minutes = ArrayList<String>()
        for (i in 0..23) {
            hours.add(String.format("", i))
        }
        for (i in 0..59) {
            minutes.add(String.format("", i))
        }
        contentView.findViewById<WheelView>(R.id.dialog_bhour).apply {
            bhour = this
        }
        contentView.findViewById<WheelView>(R.id.dialog_bmin).apply {
            bmin = this
        }
        initWl(bhour).setItems(hours)

        initWl(bmin).setItems(minutes)
        bhour?.selectedIndex = hour
        bmin?.selectedIndex = min

        contentView.findViewById<SwitchButton>(R.id.sw_time_count_setting).apply {
            this.setCheckedImmediately(status)
        }.setOnCheckedChangeListener { _, _ ->  }

        return contentView
    }

    /**
     * Applies one shared style to a wheel: gray divider with ratio 0, black 20-size text, five
     * visible items and a line-spacing multiplier of 3. It returns the same wheel so the caller
     * can set items in one chain.
     */
    private fun initWl(w: WheelView?): WheelView {
        val dividerConfig = WheelView.DividerConfig()
        dividerConfig.setRatio(0.0f)
        dividerConfig.setColor(Color.GRAY)
        w?.apply {
            setUseWeight(true)
            setTextColor(Color.BLACK)
            setTextSize(20)
            setVisibleItemCount(5)
            setDividerConfig(dividerConfig)
            setLineSpaceMultiplier(3)
        }

        return w!!

    }

    /**
     * Builds the A-B dialog content. For example, totalTime 185000 and currentTiem 42500 give
     * right 185 and left 42, a range of 0 to 185, thumbs at 42 and 185, and labels formatted from
     * 42500 and 185000 ms.
     */
    private fun getAAndBDialogView(): View {
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_a_and_b, null, false)
        contentView.findViewById<RangeSeekBar>(R.id.range_bar)?.apply {
            getLeftSeekBar().apply {
                setIndicatorShowMode(1)
                setThumbInactivatedDrawableId(R.mipmap.ic_time_count_left_thmb)
                setThumbDrawableId(R.mipmap.ic_time_count_left_thmb)
            }
            getRightSeekBar().apply {
                setIndicatorShowMode(1)
                setThumbInactivatedDrawableId(R.mipmap.ic_time_count_right_thmb)
                setThumbDrawableId(R.mipmap.ic_time_count_right_thmb)
            }
            // A zero length would give an empty range, so it falls back to 120000 ms, which is 120
            // seconds.
            if (totalTime == 0) {
                totalTime = 2 * 60 * 1000
            }
            // Range bar values are in seconds, times are in milliseconds
            this@RemoteControlFragment.right = totalTime / 1000
            this@RemoteControlFragment.left = currentTiem / 1000
            setRange(0f, totalTime.toFloat() / 1000)
            setValue(this@RemoteControlFragment.left.toFloat(), this@RemoteControlFragment.right.toFloat())

            val tvStart = contentView.findViewById<TextView>(R.id.tv_a_and_b_start_time)
            val tvEnd = contentView.findViewById<TextView>(R.id.tv_a_and_b_end_time)
            tvStart?.text = formatTime(currentTiem)
            tvEnd?.text = formatTime(totalTime)

            setOnRangeChangedListener(object : OnRangeChangedListener{
                // Thumb values are truncated to whole seconds, so 12.8 becomes 12, and the labels
                // are redrawn from those seconds times 1000. The stored left and right are what
                // the confirm check compares.
                override fun onRangeChanged(view: RangeSeekBar?, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                    this@RemoteControlFragment.left = leftValue.toInt()
                    this@RemoteControlFragment.right = rightValue.toInt()
                    tvStart?.text = formatTime(this@RemoteControlFragment.left * 1000)
                    tvEnd?.text = formatTime(this@RemoteControlFragment.right * 1000)
                }

                // Touch start and stop need no handling; every change already arrives through
                // onRangeChanged.
                override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
                }

                override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
                }

            })
        }

        return contentView
    }

    /**
     * Takes milliseconds; zero or negative returns "00:00". Otherwise it splits whole seconds into
     * hours, minutes within the hour, and seconds within the minute. For example 3725000 ms gives
     * 3725 s, hour 1, minute 2 and second 5. The hour part and its colon appear only when the hour
     * is above 0.
     */
    internal fun formatTime(time: Int): String {
        if (time <= 0) {
            return "00:00"
        }
        val builder = StringBuilder()
        val sec = time / 1000
        val h = sec / 3600
        if (h > 0) {
            val hStr = String.format("", h)
            builder.append(hStr).append(":")
        }
        // m counts total minutes and only chooses the branch; the printed value is the minute
        // within the hour. For example 45000 ms gives m = 0, so "00:" is appended before the
        // seconds.
        val m = sec / 60
        if (m > 0) {
            val mStr = String.format("", (sec % 3600 / 60))
            builder.append(mStr).append(":")
        } else {
            builder.append("00:")
        }
        val s = String.format("", (sec % 60))
        builder.append(s)

        return builder.toString()
    }
}
