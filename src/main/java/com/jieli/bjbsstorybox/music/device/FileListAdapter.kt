/*
 * Binds FileBean rows into the item_file_list layout, showing a fixed icon and a 1-based number
 * before each name. Rows of type 0 start an asynchronous child lookup through FileReadManger,
 * which later appends a count to the same TextView. Rows of type 1 are drawn red when Bluetooth is
 * connected and their cluster equals the connected device's cluster, and black otherwise.
 */
package com.jieli.bjbsstorybox.music.device

import android.graphics.Color
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jieli.bjbsstorybox.R
import com.jieli.bjbsstorybox.bean.FileBean
import com.jieli.bjbsstorybox.bluetooth.BluetoothClient
import com.jieli.bjbsstorybox.utils.FileReadManger
import com.jieli.component.Logcat

import org.litepal.crud.callback.FindMultiCallback

class FileListAdapter(dataList: List<FileBean>?):
    BaseQuickAdapter<FileBean, BaseViewHolder>(R.layout.item_file_list, dataList){
    override fun convert(helper: BaseViewHolder?, item: FileBean?) {
        helper?:return
        helper.setImageResource(R.id.iv_file_list_icon, R.mipmap.ic_launcher)
        // The number comes from data.indexOf, a linear search by equality, so the third row reads
        // "3" followed by a separator and the name. Equal beans all show the first match's number,
        // and a null item shows "null" as its name.
        helper.setText(R.id.tv_file_list_name, "${data.indexOf(item)+1}\u3001${item?.name}")
        if (item != null) {
            // Types other than 0 and 1 get only the icon and the numbered name.
            when (item.type) {
                0 -> {
                    val parent = item.name
                    val view = helper.getView<TextView>(R.id.tv_file_list_name)
                    // Appends the child count to the folder name once loaded
                    findChildByParent(parent, view)
                }
                1 -> {
                    if (BluetoothClient.getInstance().isConnected) {
                        val isSameDevice = BluetoothClient.getInstance().deviceInfo.cluster == item.cluster
                        helper.setTextColor(R.id.tv_file_list_name,
                            if (isSameDevice) Color.rgb(255, 71, 65) else Color.BLACK)
                    } else {
                        helper.setTextColor(R.id.tv_file_list_name, Color.BLACK)
                    }

                }
            }
        }
    }
	/**
	 * Runs asynchronously and appends the child count when the lookup finishes, only while the view
	 * still shows this row's text (not once it is bound to another row or already has its count).
	 */
	fun findChildByParent(parent:String,view:TextView){
		val text = view.text.toString()
		FileReadManger.getInstance().findByParent(parent,  object : FindMultiCallback<FileBean>{
            override fun onFinish(item: MutableList<FileBean>?) {
				Logcat.e("sen", "getAge   floder success-->" + item?.size)
                // A null result leaves the text as it was.
                item?.let {
					if (view.text.toString() == text) view.text = text+"  ("+it.size.toString()+" \u9996)"
                }
            }
        })
	}
}
