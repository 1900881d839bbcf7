/*
 * Shows a list of FileBean items chosen by the extras of the host activity's intent, and lets the
 * user open a folder or play a file on the connected device. onActivityCreated sets up the
 * RecyclerView and an empty adapter, then loads data through FileReadManger by type: 1 uses
 * getType, 2 uses getAge and 3 uses findByParent. Each result replaces the adapter data
 * asynchronously. Clicking a folder starts CommonActivity with type 3 and the folder name, so the
 * next screen lists that folder's children. Clicking a file either sends a numeric command or
 * plays it through FileBrowseManager. Type 3 screens also register a Bluetooth listener that
 * onDestroyView removes.
 */
package com.jieli.bjbsstorybox.music.device

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.chad.library.adapter.base.BaseQuickAdapter
import com.jieli.bjbsstorybox.CommonActivity
import com.jieli.bjbsstorybox.R
import com.jieli.bjbsstorybox.bean.FileBean
import com.jieli.bjbsstorybox.bluetooth.BluetoothClient
import com.jieli.bjbsstorybox.bluetooth.BluetoothEventCallbackImpl
import com.jieli.bjbsstorybox.bluetooth.bean.MusicNameInfo
import com.jieli.bjbsstorybox.utils.Constant
import com.jieli.bjbsstorybox.utils.FileReadManger
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback
import com.jieli.component.Logcat
import com.jieli.component.ui.CommonDecoration
import com.jieli.component.utils.ToastUtil
import com.jieli.filebrowse.FileBrowseManager
import com.jieli.filebrowse.bean.FileStruct
import com.jieli.filebrowse.bean.SDCardBean

import org.litepal.crud.callback.FindMultiCallback

/**
 * A fragment representing a list of Items.
 */
class FileListFragment : Fragment(), BaseQuickAdapter.OnItemClickListener {

    /**
     * Created in onActivityCreated. Until then, the ?. calls in the callbacks and click handler do
     * nothing.
     */
    private var mFileListAdapter: FileListAdapter? = null
    private var sdCardBean:SDCardBean? = null
    /**
     * Registered only on type 3 screens and unregistered in onDestroyView.
     */
    private val callback = object :BluetoothEventCallbackImpl() {
        override fun onMusicNameChange(nameInfo: MusicNameInfo?) {
            super.onMusicNameChange(nameInfo)
            // A null or empty name asks the device for its music info again instead of redrawing.
            // A real name redraws every row, so the adapter recomputes which file is colored as
            // matching the device cluster.
            if (TextUtils.isEmpty(nameInfo?.name)) {
                BluetoothClient.getInstance().getDeviceMucicInfo(null)
            } else {
                mFileListAdapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_file_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Starts empty. Each branch below replaces the list through setNewData once its
        // asynchronous query finishes.
        mFileListAdapter = FileListAdapter(mutableListOf())
        view!!.findViewById<RecyclerView>(R.id.rc_file_list).adapter = mFileListAdapter
        view!!.findViewById<RecyclerView>(R.id.rc_file_list).layoutManager = GridLayoutManager(activity, 1)
        val divider = resources.getColor(R.color.line_color)
		Logcat.e("sen", "onActivityCreated")
        view!!.findViewById<RecyclerView>(R.id.rc_file_list).addItemDecoration(CommonDecoration(activity, RecyclerView.VERTICAL, divider, 1))
        mFileListAdapter?.setOnItemClickListener(this)
        // Without a host intent, the list stays empty.
        val intent = activity?.intent?:return
        val mCurrentFloderTitle = intent.getStringExtra(Constant.KEY_STRING_CURRENT_FLODER)
        // A missing type defaults to -1, which matches no branch, so the list stays empty.
        val currentFloderType = intent.getIntExtra(Constant.KEY_CURRENT_FLODER_TYPE, -1)
        val currentFloderPosition = intent.getIntExtra(Constant.KEY_CURRENT_FLODER_POSITION, -1)
		Logcat.e("sen", "onActivityCreated   floder-->" +mCurrentFloderTitle+"\t"+currentFloderType+"\t"+currentFloderPosition)
        when (currentFloderType) {
            1 -> {
                FileReadManger.getInstance().getType(currentFloderPosition, object : FindMultiCallback<FileBean> {
                    override fun onFinish(item: MutableList<FileBean>?) {
						Logcat.e("sen", "getType   floder success-->" + item?.size)
                        mFileListAdapter?.setNewData(item)
                    }
                })
            }
            2 -> {
                FileReadManger.getInstance().getAge(currentFloderPosition, object : FindMultiCallback<FileBean> {
                    override fun onFinish(item: MutableList<FileBean>?) {
						Logcat.e("sen", "getAge   floder success-->" + item?.size)
                        mFileListAdapter?.setNewData(item)
                    }
                })
            }
            3 -> {
                // Type 3 lists the children of the folder named in the title extra, which
                // toFileList fills with the clicked folder's name.
                FileReadManger.getInstance().findByParent(mCurrentFloderTitle, object : FindMultiCallback<FileBean> {
                    override fun onFinish(item: MutableList<FileBean>?) {
						Logcat.e("sen", "get   child success-->" + item?.size)
                        mFileListAdapter?.setNewData(item)
					}
                })
                BluetoothClient.getInstance().registerEventListener(callback)
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(columnCount: Int) =
            FileListFragment()
    }


    /**
     * Navigates only when Bluetooth is connected and at least one online device exists; otherwise
     * it shows a tip naming the cause. If FileReadManger has not read the files yet, it starts the
     * read and does not navigate, so the user has to tap again.
     */
    fun toFileList(type: Int, parent: String?) {
        if (!BluetoothClient.getInstance().isConnected || FileBrowseManager.getInstance().onlineDev.size <= 0) {
            if (BluetoothClient.getInstance().isConnected) {
                ToastUtil.showToastShort(R.string.sd_use_no_insert_tip)
            } else {
                ToastUtil.showToastShort(R.string.device_no_connected)
            }
        } else {
            if (!FileReadManger.getInstance().isReaded) {
                FileReadManger.getInstance().startReadFile()
            } else {
                val intent = Intent(activity, CommonActivity::class.java)
                intent.putExtra(Constant.KEY_INFLATE_VIEW_ID, R.layout.view_stub_fragment_file_list)
                intent.putExtra(Constant.KEY_COMMON_ACTIVITY_TITLE, parent)
                intent.putExtra(Constant.KEY_STRING_CURRENT_FLODER, parent)
                intent.putExtra(Constant.KEY_CURRENT_FLODER_TYPE, type)
                // Position is fixed at 0, and the type 3 branch reads only the title.
                intent.putExtra(Constant.KEY_CURRENT_FLODER_POSITION, 0)
                activity?.startActivity(intent)
            }
        }
    }

    override fun onDestroyView() {
        // Runs on every screen, including type 1 and 2 screens that never registered the listener.
        BluetoothClient.getInstance().unregisterEventListener(callback)
        sdCardBean?.let {
            FileBrowseManager.getInstance().backBrowse(it)
        }
        super.onDestroyView()

    }

    private fun sendCmdToDevice(code: Int) {
        // The last two bytes carry the code high byte first; for 12345 they are 0x30 and 0x39.
        val data = byteArrayOf(0x00, 0x01, 0x07, 0x01, ((code shr 8) and 0xFF).toByte(), (code and 0xFF).toByte())
        BluetoothClient.getInstance().sendCustomCmd(data, object : CommandCallback {
            override fun onCommandResponse(commandBase: CommandBase?) {
                // Status 0 counts as success and triggers a fresh music-info query.
                if (commandBase?.status == 0) {
                    BluetoothClient.getInstance().getDeviceMucicInfo(null)
                }
            }

            override fun onErrCode(error: BaseError?) {
            }
        })
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        // A position without an item ends the click here.
        val fileBean = mFileListAdapter?.getItem(position)?:return
		Logcat.e("sen", "onItemClick   " + fileBean.toString())
        // Only type 1 is played; every other type, including 0, is opened as a folder.
        when (fileBean.type) {
            1 -> {
                // Names starting with a five-digit code are sent to the device as a command
                if (fileBean.name.length > 5) {
                    // For "00123 Story", the prefix "00123" passes isDigitsOnly and 123 is sent.
                    // The name must be longer than five characters, so a bare five-digit name
                    // falls through to playback.
                    val code = fileBean.name.substring(0, 5)
                    if (TextUtils.isDigitsOnly(code)) {
                        sendCmdToDevice(code.toInt())
                        return
                    }
                }
                // The device file is addressed by the bean's device index and cluster, and the
                // name is copied along with them.
                val file = FileStruct()
                file.devIndex = fileBean.devIndex
                file.cluster = fileBean.cluster
                file.name = fileBean.name
                file.isFile = true
                // Playback always targets the first online device. With none online (no card, or
                // no connection) the tip says which.
                if (FileBrowseManager.getInstance().onlineDev.isEmpty()) {
                    ToastUtil.showToastShort(if (BluetoothClient.getInstance().isConnected) R.string.sd_use_no_insert_tip else R.string.device_no_connected)
                    return
                }
                FileBrowseManager.getInstance().playFile(file, FileBrowseManager.getInstance().onlineDev[0])
            }
            else -> {
                // Opens a new screen listing this folder's children, provided the guards in
                // toFileList pass.
                toFileList(3, fileBean.name)
            }
        }
    }


}
