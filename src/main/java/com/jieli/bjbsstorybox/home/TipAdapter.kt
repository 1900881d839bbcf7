/*
 * Binds each tip row to item_home_tip by showing the item's res1 drawable in iv_home_tip; the
 * other fields are not read.
 */
package com.jieli.bjbsstorybox.home

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jieli.bjbsstorybox.R
import com.jieli.bjbsstorybox.bean.AdapterBean

/**
 * @ClassName: TipAdapter
 */
class TipAdapter(data: MutableList<AdapterBean<Any>>?) : BaseQuickAdapter<AdapterBean<Any>, BaseViewHolder>(R.layout.item_home_tip, data) {
    override fun convert(helper: BaseViewHolder?, item: AdapterBean<Any>?) {
        // A null item or holder leaves the row unbound.
        if (item != null && helper != null) {
            helper.setImageResource(R.id.iv_home_tip, item.res1)
        }
    }
}
