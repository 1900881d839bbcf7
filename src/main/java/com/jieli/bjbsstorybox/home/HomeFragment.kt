/*
 * Builds the home screen from resource arrays: a four-column category grid, a two-column age grid,
 * a list of tip images, an image banner and a list of search results. Taps on a category or age
 * item go through toFileList, which opens the file list in CommonActivity only when a device is
 * connected, storage is online and files have been read. Text typed in the search field is looked
 * up by name asynchronously. Picking a result whose name starts with five digits sends that number
 * to the device as a play command.
 */
package com.jieli.bjbsstorybox.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.jieli.bjbsstorybox.CommonActivity
import com.jieli.bjbsstorybox.R
import com.jieli.bjbsstorybox.bean.AdapterBean
import com.jieli.bjbsstorybox.bean.FileBean
import com.jieli.bjbsstorybox.bluetooth.BluetoothClient
import com.jieli.bjbsstorybox.music.device.FileListAdapter
import com.jieli.bjbsstorybox.utils.Constant
import com.jieli.bjbsstorybox.utils.ContextUtil
import com.jieli.bjbsstorybox.utils.FileReadManger
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback
import com.jieli.component.Logcat
import com.jieli.component.ui.CommonDecoration
import com.jieli.component.utils.ToastUtil
import com.jieli.component.utils.ValueUtil
import com.jieli.filebrowse.FileBrowseManager
import com.youth.banner.loader.ImageLoader
import kotlinx.android.synthetic.main.fragment_home.*
import org.litepal.crud.callback.FindMultiCallback

/**
 * @ClassName: HomeFragment
 * @Description: 首页
 */
class HomeFragment : Fragment() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The synthetic view references used in init resolve against this inflated layout, so init
     * must not run before this returns.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view exists by now, which init needs for every synthetic view it touches.
        init()
    }

    /**
     * type is 1 for the category grid and 2 for the age grid, and pos is the tapped index; title
     * is passed both as the screen title and as the folder name.
     */
    fun toFileList(type: Int, pos: Int, title: String?) {
        if (BluetoothClient.getInstance().isConnected && (FileBrowseManager.getInstance().onlineDev.size > 0)) {
            // When files have not been read yet, this tap does not navigate; it only starts the
            // read.
            if (FileReadManger.getInstance().isReaded) {
                val intent = Intent(activity, CommonActivity::class.java)
                intent.putExtra(Constant.KEY_INFLATE_VIEW_ID, R.layout.view_stub_fragment_file_list)
                intent.putExtra(Constant.KEY_COMMON_ACTIVITY_TITLE, title)
                intent.putExtra(Constant.KEY_STRING_CURRENT_FLODER, title)
                intent.putExtra(Constant.KEY_CURRENT_FLODER_TYPE, type)
                intent.putExtra(Constant.KEY_CURRENT_FLODER_POSITION, pos)
                activity?.startActivity(intent)
            } else {
                FileReadManger.getInstance().startReadFile()
            }
        } else {
            // Connected here means no storage card is online.
            if (BluetoothClient.getInstance().isConnected) {
                ToastUtil.showToastShort(R.string.sd_use_no_insert_tip)
            } else {
                ToastUtil.showToastShort(R.string.device_no_connected)
            }

        }
    }

    fun init() {
        // Four columns with vertical scrolling turned off, so the grid does not scroll by itself.
        val gridLayoutManager = object : GridLayoutManager(activity, 4) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        rc_home_class.layoutManager = gridLayoutManager
        val homeClassList = mutableListOf<AdapterBean<Any>>()
        val icons = ContextUtil.getDrawableRes(R.array.home_class_icon)
        val titles = resources.getStringArray(R.array.home_class_title)
        // The icon array sets the item count, and titles must have at least as many entries or
        // titles[i] throws; each item's index i is also its first constructor argument.
        for (i in icons.indices) {
            homeClassList.add(AdapterBean(i, titles[i], icons[i], 0, 0))
        }
        // Taps on this grid call toFileList with type 1, the tapped position and that item's
        // title.
        rc_home_class.adapter = ClassAdapter(homeClassList)
        rc_home_class.addItemDecoration(CommonDecoration(context, LinearLayoutManager.VERTICAL, 0, ValueUtil.dp2px(context, 16)))

        (rc_home_class.adapter as ClassAdapter).setOnItemClickListener { adapter, view, position -> toFileList(1, position, (adapter.getItem(position) as AdapterBean<Any>?)?.title) }

        val ageIcons = ContextUtil.getDrawableRes(R.array.home_age_icon)
        val bgIds = ContextUtil.getDrawableRes(R.array.home_age_bg)
        val ageTitles = resources.getStringArray(R.array.home_age_title)
        val homeAgeList = mutableListOf<AdapterBean<Int>>()

        // ageIcons sets the count, so ageTitles and bgIds must be at least as long; every item
        // gets the same play icon plus its own background.
        for (i in ageIcons.indices) {
            homeAgeList.add(AdapterBean(i, ageTitles[i], ageIcons[i], R.mipmap.ic_home_age_play, bgIds[i]))
        }
        // Two decorations give 8dp spacing on the vertical axis and 12dp on the horizontal axis.
        rc_home_age.addItemDecoration(CommonDecoration(context, LinearLayoutManager.VERTICAL, 0, ValueUtil.dp2px(context, 8)))
        rc_home_age.addItemDecoration(CommonDecoration(context, LinearLayoutManager.HORIZONTAL, 0, ValueUtil.dp2px(context, 12)))
        val layoutManager = object : GridLayoutManager(activity, 2) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        rc_home_age.layoutManager = layoutManager
        // Taps on this grid call toFileList with type 2, the position and the item's title.
        rc_home_age.adapter = AgeAdapter(homeAgeList)
        // Nested scrolling and focus are turned off for the grid.
        rc_home_age.isNestedScrollingEnabled = false
        rc_home_age.setHasFixedSize(true)
        rc_home_age.isFocusable = false
        (rc_home_age.adapter as AgeAdapter).setOnItemClickListener { adapter, view, position ->
            toFileList(2, position, (adapter.getItem(position) as AdapterBean<Int>?)?.title)
        }
        val homeTipList = mutableListOf<AdapterBean<Any>>()
        val tipRes = ContextUtil.getDrawableRes(R.array.home_tip_res)
        for (i in tipRes.indices) {
            // Tip items carry an empty title because TipAdapter only shows the image.
            homeTipList.add(AdapterBean(i, "", tipRes[i], 0, 0))
        }
        rc_home_tip.addItemDecoration(CommonDecoration(context, LinearLayoutManager.VERTICAL, 0, ValueUtil.dp2px(context, 8)))
        rc_home_tip.layoutManager = object : LinearLayoutManager(activity) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        // Any tap on a tip switches the activity's vp_main pager to page 2 without animation; if
        // no view with that id is found, the call is skipped.
        rc_home_tip.adapter = TipAdapter(homeTipList)
        rc_home_tip.isNestedScrollingEnabled = false
        rc_home_tip.setHasFixedSize(true)
        rc_home_tip.isFocusable = false
        (rc_home_tip.adapter as TipAdapter).setOnItemClickListener { adapter, view, position ->
            (activity?.findViewById(R.id.vp_main) as ViewPager?)?.setCurrentItem(2, false)
        }

        // The banner shows three copies of one image.
        val listBanner = mutableListOf<Int>()
        listBanner.add(R.mipmap.bg_banner)
        listBanner.add(R.mipmap.bg_banner)
        listBanner.add(R.mipmap.bg_banner)
        banner_home.setImages(listBanner).setImageLoader(object : ImageLoader() {
            override fun displayImage(context: Context?, path: Any?, imageView: ImageView?) {
                // Glide loads the image only when both context and target view are non-null;
                // otherwise the slot stays empty.
                if (context != null && imageView != null) {
                    Glide.with(context).load(path).into(imageView)
                }
            }

            override fun createImageView(context: Context?): ImageView {
                return super.createImageView(context)
            }
        }).start()
        // searchAdapter is lateinit and is first assigned here, so nothing may touch it before
        // init runs; the list starts empty.
        searchAdapter = FileListAdapter(mutableListOf())
        rc_home_searce.layoutManager = LinearLayoutManager(context)
        rc_home_searce.addItemDecoration(CommonDecoration(activity, LinearLayoutManager.VERTICAL, resources.getColor(R.color.line_color), 1))
        rc_home_searce.adapter = searchAdapter
        searchAdapter.setOnItemClickListener { adapter, view, position ->
            val fileBean = adapter.getItem(position) as FileBean?
            fileBean?.let {
                val name = it.name
                // Only names of at least five characters are checked. For "00123abc" the prefix
                // "00123" is all digits, so 123 is sent. A name like "ab123xyz" or "12" sends
                // nothing.
                if (name.length >= 5) {
                    val cmd = name.substring(0, 5)
                    if (TextUtils.isDigitsOnly(cmd)) {
                        sendPlayCmdToDevice(cmd.toInt())
                    }
                }
            }
        }

        tv_home_search_tip.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    val key = it.toString()
                    // An empty field clears the results at once, without a lookup.
                    if (TextUtils.isEmpty(key)) {
                        searchAdapter.data.clear()
                        searchAdapter.notifyDataSetChanged()
                    } else {
                        // The lookup is asynchronous, and each result replaces the list in full. A
                        // reply for a key the search field no longer holds is dropped.
                        FileReadManger.getInstance().findByName(key, object : FindMultiCallback<FileBean> {
                            override fun onFinish(list: List<FileBean>) {
                                Logcat.e("sen", list.toString())
                                if (key == tv_home_search_tip?.text?.toString()) searchAdapter.setNewData(list)
                            }
                        })
                    }
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    /**
     * Sends a six-byte frame: four fixed bytes, then cmd as two big-endian bytes. For example, 123
     * gives 0x00 0x7B and 300 gives 0x01 0x2C. Only the low 16 bits of cmd are sent, and both the
     * response and any error are ignored.
     */
    private fun sendPlayCmdToDevice(cmd: Int) {
        val playCmd = byteArrayOf(0x00, 0x01, 0x07, 0x02, ((cmd shr 8) and 0xFF).toByte(), (cmd and 0xFF).toByte())
        BluetoothClient.getInstance().sendCustomCmd(playCmd, object : CommandCallback {
            override fun onCommandResponse(p0: CommandBase?) {}

            override fun onErrCode(p0: BaseError?) {}
        })
    }

    companion object {

        @JvmStatic
        fun newInstance() =
                HomeFragment()
    }

    /**
     * Assigned in init; holds the search results shown in rc_home_searce.
     */
    private lateinit var searchAdapter: FileListAdapter
}
