package com.jieli.bjbsstorybox.base

import android.support.v4.app.Fragment

/**
 * Base of the page fragments, with a log tag named after the class.
 */
open class BaseFragment : Fragment() {
    /**
     * simpleName of the runtime subclass, so each fragment logs under its own name.
     */
    protected val TAG: String = javaClass.simpleName
}
