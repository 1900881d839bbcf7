package com.jieli.bjbsstorybox

import android.app.Application
import com.jieli.bjbsstorybox.bluetooth.BluetoothClient
import com.jieli.bjbsstorybox.schedule.ScheduleManager
import com.jieli.bjbsstorybox.utils.ContextUtil
import com.jieli.bjbsstorybox.utils.JL_MediaPlayerServiceManager
import com.jieli.component.ActivityManager
import com.jieli.component.utils.ToastUtil
import org.litepal.LitePal

/**
 * Sets up the shared context, toasts, activity tracking and the content database, then starts
 * the long-lived parts: the Bluetooth client (configures the SDK and reconnects to the last
 * speaker), the plan timer and the local player.
 */
open class StoryBoxApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // The shared context and toasts are set up before the parts below start.
        ContextUtil.setContext(this)
        ToastUtil.init(this)
        registerActivityLifecycleCallbacks(ActivityManager.getInstance())
        LitePal.initialize(this)
        // Calling getInstance is enough to build the client.
        BluetoothClient.getInstance()
        ScheduleManager.init()
        ScheduleManager.startScheduleCheck()
        JL_MediaPlayerServiceManager.getInstance().init(this)
    }
}
