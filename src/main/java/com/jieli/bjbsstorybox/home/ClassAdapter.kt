/*
 * Fills each item_home_class row from an AdapterBean<Any>, showing only its title and its res1
 * image.
 */
package com.jieli.bjbsstorybox.home

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jieli.bjbsstorybox.R
import com.jieli.bjbsstorybox.bean.AdapterBean

class ClassAdapter(data: MutableList<AdapterBean<Any>>?) : BaseQuickAdapter<AdapterBean<Any>, BaseViewHolder>(R.layout.item_home_class, data) {

    override fun convert(helper: BaseViewHolder?, item: AdapterBean<Any>?) {
        // A null item or helper skips binding, so a recycled row keeps its earlier content.
        item?.let {
            helper?.setText(R.id.tv_home_class_name, it.title)
            helper?.setImageResource(R.id.iv_home_class_logo, it.res1)
        }
    }

}
