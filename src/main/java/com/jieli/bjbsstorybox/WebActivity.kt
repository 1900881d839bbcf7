package com.jieli.bjbsstorybox

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.jieli.bjbsstorybox.base.BaseActivity

/**
 * Shows the page at extra "url" under a title bar with extra "title" and a back button.
 */
class WebActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        // A missing title leaves the bar empty.
        findViewById<TextView>(R.id.tv_web_title).text = intent.getStringExtra("title")
        findViewById<View>(R.id.btn_web_back).setOnClickListener { finish() }
        // Without a url extra the page stays blank.
        intent.getStringExtra("url")?.let { findViewById<WebView>(R.id.web_view).loadUrl(it) }
    }
}
