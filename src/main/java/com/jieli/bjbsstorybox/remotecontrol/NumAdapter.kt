/*
 * Binds each keypad entry to a grid cell. Id 10 shows only its icon and every other id shows its
 * title. Id 12 also gets its res1 background and white text, while all others get a transparent
 * background and black text.
 */
package com.jieli.bjbsstorybox.remotecontrol

import android.graphics.Color
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jieli.bjbsstorybox.R
import com.jieli.bjbsstorybox.bean.AdapterBean

/**
 * 数字键盘适配器
 */
class NumAdapter(
    data: MutableList<AdapterBean<Any>>?
) : BaseQuickAdapter<AdapterBean<Any>, BaseViewHolder>(R.layout.item_num, data) {

    override fun convert(helper: BaseViewHolder?, item: AdapterBean<Any>?) {
        if (helper == null || item == null) return
        helper.setVisible(R.id.iv_num_icon, item.id == 10)
        helper.setVisible(R.id.tv_num_text, item.id != 10)
        helper.setText(R.id.tv_num_text, item.title)
        // Both branches set background and color, so a recycled holder that last showed id 12 does
        // not keep that styling.
        if (item.id == 12) {
            helper.setBackgroundRes(R.id.tv_num_text, item.res1)
            helper.setTextColor(R.id.tv_num_text, Color.WHITE)
        } else {
            helper.setBackgroundColor(R.id.tv_num_text, Color.TRANSPARENT)
            helper.setTextColor(R.id.tv_num_text, Color.BLACK)
        }
    }

}
