/*
 * Fills each item_home_age row from an AdapterBean<Int>: its title text, two image resources and a
 * background resource for the whole row.
 */
package com.jieli.bjbsstorybox.home

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jieli.bjbsstorybox.R
import com.jieli.bjbsstorybox.bean.AdapterBean

class AgeAdapter(data: MutableList<AdapterBean<Int>>?) : BaseQuickAdapter<AdapterBean<Int>, BaseViewHolder>(R.layout.item_home_age, data) {

    override fun convert(helper: BaseViewHolder?, item: AdapterBean<Int>?) {
        item?.let {
            helper?.setText(R.id.tv_home_age_name, it.title)
            helper?.setImageResource(R.id.iv_home_age_icon, it.res1)
            helper?.setImageResource(R.id.iv_home_age_play, it.res2)
            // The extrea value goes to the row view itself rather than to a child view.
            helper?.itemView?.setBackgroundResource(it.extrea)
        }
    }

}
