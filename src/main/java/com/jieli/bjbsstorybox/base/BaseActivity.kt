package com.jieli.bjbsstorybox.base

import android.support.v4.app.FragmentActivity

/**
 * Base of the app's activities: FileReadManger shows its sync dialog only over one of these.
 */
open class BaseActivity : FragmentActivity()
