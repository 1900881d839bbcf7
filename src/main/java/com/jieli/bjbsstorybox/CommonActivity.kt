package com.jieli.bjbsstorybox

import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import com.jieli.bjbsstorybox.base.BaseActivity
import com.jieli.bjbsstorybox.utils.Constant

/**
 * Hosts one screen: the layout given as KEY_INFLATE_VIEW_ID (a view_stub_fragment_* layout holding
 * its fragment) under a title bar with KEY_COMMON_ACTIVITY_TITLE, a back button and a right button
 * that stays hidden unless the fragment uses it.
 */
class CommonActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common)
        // A missing title leaves the bar empty.
        findViewById<TextView>(R.id.tv_common_title).text = intent.getStringExtra(Constant.KEY_COMMON_ACTIVITY_TITLE)
        findViewById<View>(R.id.btn_common_back).setOnClickListener { finish() }
        val stub = findViewById<ViewStub>(R.id.vs_common_content)
        // A missing extra gives 0, and ViewStub.inflate throws without a valid layout, so callers
        // must pass one.
        stub.layoutResource = intent.getIntExtra(Constant.KEY_INFLATE_VIEW_ID, 0)
        stub.inflate()
    }
}
