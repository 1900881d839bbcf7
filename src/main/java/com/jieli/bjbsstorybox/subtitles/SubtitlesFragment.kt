/*
 * Shows scrolling lyrics for the track that a connected Bluetooth device is playing. When the
 * device reports a track name, readLrc builds a FileStruct from that name, its cluster and the
 * current device index, then asks FileBrowseManager to fetch the lyric file. The LrcReadObserver
 * callbacks then either load the result into the LrcView or clear it. Playback time from
 * PlayControlImpl keeps the LrcView on the current line. Listeners are registered in onCreateView
 * and removed in onDestroyView.
 */
package com.jieli.bjbsstorybox.subtitles

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.TextView
import com.jieli.bjbsstorybox.R
import com.jieli.bjbsstorybox.base.BaseFragment
import com.jieli.bjbsstorybox.bluetooth.BluetoothClient
import com.jieli.bjbsstorybox.bluetooth.BluetoothEventCallbackImpl
import com.jieli.bjbsstorybox.bluetooth.bean.MusicNameInfo
import com.jieli.bjbsstorybox.bluetooth.bean.MusicStatusInfo
import com.jieli.bjbsstorybox.playcontroller.PlayControlCallback
import com.jieli.bjbsstorybox.playcontroller.PlayControlImpl
import com.jieli.component.Logcat
import com.jieli.component.utils.FileUtil
import com.jieli.filebrowse.CHexConverUtil
import com.jieli.filebrowse.FileBrowseManager
import com.jieli.filebrowse.bean.FileStruct
import com.jieli.filebrowse.interfaces.lrc.LrcReadObserver
import com.jieli.jl_dialog.Jl_Dialog
import me.wcy.lrcview.LrcView
import java.io.File
import java.nio.charset.Charset

class SubtitlesFragment : BaseFragment(), LrcReadObserver {
    /**
     * Last track info from the device. As a fragment field it outlives a destroyed view, so a
     * recreated view can read lyrics for it straight away.
     */
    private var musicNameInfo: MusicNameInfo? = null
    /**
     * Hex key of the track whose lyric read was last started; readLrc compares new names against
     * it.
     */
    private var currentLrcFile:String = ""

    var callbackImpl = object : BluetoothEventCallbackImpl() {

        override fun onMusicNameChange(nameInfo: MusicNameInfo?) {
            super.onMusicNameChange(nameInfo)
            musicNameInfo = nameInfo
            // Only a non-empty name starts a read, but a null nameInfo is still stored, which
            // makes a later readLrc return early.
            if(!TextUtils.isEmpty(musicNameInfo?.name))
            readLrc()
        }

        @SuppressLint("SetTextI18n")
        override fun onMusicStatusChange(statusInfo: MusicStatusInfo?) {
            super.onMusicStatusChange(statusInfo)
            requireView().findViewById<TextView>(R.id.tv_device_time)
                .text = "device->current:${statusInfo?.currentTime}\ttotal:${statusInfo?.totalTime}"
        }
    }

    var playControlCallback = object : PlayControlCallback() {
        @SuppressLint("SetTextI18n")
        override fun onTimeChange(current: Int, total: Int) {
            super.onTimeChange(current, total)
            Logcat.d(TAG, "------onTimeChange------$current")
            requireView().findViewById<TextView>(R.id.tv_app_time).text = "app->current:$current\ttotal:$total"
            // Gives the LrcView the controller's current position so it highlights and scrolls to
            // the matching lyric line.
            requireView().findViewById<LrcView>(R.id.lrc_view)?.updateTime(current.toLong())
        }
    }

    override fun onLrcReadFailed(code: Int) {
        Logcat.e(TAG, "------onLrcReadFailed------$code")
        // Loading empty text clears any lyrics left from the previous track when a read fails.
        requireView().findViewById<LrcView>(R.id.lrc_view)?.loadLrc("")
    }

    override fun onLrcReadStop(path: String?) {
        Logcat.d(TAG, "------onLrcReadStop------$path")
        // The finished read left a file at path, which is parsed as UTF-8 whatever charset was
        // used to build the name key.
        requireView().findViewById<LrcView>(R.id.lrc_view)?.loadLrc(File(path!!), "utf-8")
    }

    private fun showLrcDialog(path: String) {
        val data = if (!TextUtils.isEmpty(path)) {
            FileUtil.getBytes(path).toString(Charset.defaultCharset())
        } else {
            "文件路径错误\n文件路径错误\n"
        }
        val textView = TextView(requireContext())
        val scrollView = ScrollView(requireContext())
        scrollView.addView(textView)
        textView.text = data
        Jl_Dialog.builder()
            .title("tip")
            .contentLayoutView(scrollView)
            .left("取消").leftClickListener { _, dialog -> dialog.dismiss() }
            .build()
            .show(childFragmentManager, "lrc_dioa")
    }

    override fun onLrcReadStart() {
        Logcat.e(TAG, "------onLrcReadStart------")
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Logcat.e(TAG, "--setUserVisibleHint---$isVisibleToUser")
        if (isVisibleToUser) {
            // Starts and refreshes the play controller each time the page becomes visible;
            // onDestroyView pauses it again.
            PlayControlImpl.getInstance().onStart()
            PlayControlImpl.getInstance().refresh()
        }
    }

    fun readLrc() {
        val nameInfo = musicNameInfo
        if (nameInfo == null) return
        val fileStruct = FileStruct()
        val path = nameInfo.name
        // The name becomes bytes in the platform default charset; a two-character ASCII name such
        // as "ab" gives two bytes, so byte.size is 2 and both bytes go into the key.
        val byte = path.toByteArray(Charset.defaultCharset())
        fileStruct.name = CHexConverUtil.byte2HexStr(byte, byte.size)
        // The hex-encoded name acts as a dedupe key, so repeated name callbacks for the same track
        // never restart the read. The key is reset with the view, so a new view reads the lyrics
        // again, and returning to the same track after another one is read again.
        if(fileStruct.name == currentLrcFile){
            return
        }
        currentLrcFile = fileStruct.name
        // The cluster comes with the name info, while the device index is read from the connected
        // device's state at call time.
        fileStruct.cluster = nameInfo.cluster
        fileStruct.devIndex = BluetoothClient.getInstance().deviceInfo.currentDevIndex.toInt()
        FileBrowseManager.getInstance().startLrcRead(fileStruct)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        FileBrowseManager.getInstance().addLrcReadObserver(this)
        BluetoothClient.getInstance().registerEventListener(callbackImpl)
        PlayControlImpl.getInstance().registerPlayControlListener(playControlCallback)
        // A read is tried right away only when the controller's mode equals 1, using name info
        // kept from an earlier view; on first creation musicNameInfo is still null and readLrc
        // returns.
        if(PlayControlImpl.getInstance().mode == 1){
            readLrc()
        }
        return inflater.inflate(R.layout.fragment_subtitles, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (BluetoothClient.getInstance().isConnected) {
            // Music info is requested only while connected and only when deviceFun equals 1, with
            // null passed as the callback.
            if (BluetoothClient.getInstance().deviceInfo.deviceFun == 1.toByte()) {
                BluetoothClient.getInstance().getDeviceMucicInfo(null)
            }
        }

        requireView().findViewById<ImageButton>(R.id.iv_subtitles_refresh).setOnClickListener {
        }
        view?.findViewById<View>(R.id.ll_test_time_show)?.visibility = View.GONE
    }

    override fun onDestroyView() {
        // Listeners are removed before the view goes because their handlers call requireView,
        // which throws once no view exists.
        BluetoothClient.getInstance().unregisterEventListener(callbackImpl)
        PlayControlImpl.getInstance().unregisterPlayControlListener(playControlCallback)
        FileBrowseManager.getInstance().removeLrcReadObserver(this)
        currentLrcFile = ""
        PlayControlImpl.getInstance().onPause();
        super.onDestroyView()
    }

    companion object {

        /**
         * Creates a new instance of this fragment.
         *
         * @return A new instance of fragment SubtitlesFragment.
         */
        @JvmStatic
        fun newInstance(): SubtitlesFragment = SubtitlesFragment()
    }
}
