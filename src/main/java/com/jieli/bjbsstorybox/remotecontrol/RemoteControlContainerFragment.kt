/*
 * Builds the remote-control page: onCreateView inflates the layout, then onActivityCreated, which
 * runs once the view exists, gives its pager a two-page adapter whose page fragments are children
 * of this fragment.
 */
package com.jieli.bjbsstorybox.remotecontrol

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.jieli.bjbsstorybox.R
import com.jieli.bjbsstorybox.subtitles.SubtitlesFragment

/**
 * The remote-control page: ViewPager vp_container with the keys (0) and the lyrics (1), which the
 * lyrics key switches to.
 */
class RemoteControlContainerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_remote_container, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view!!.findViewById<ViewPager>(R.id.vp_container).adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getCount() = 2

            // Any position other than 0 gives the lyrics page; the adapter calls this only when no
            // fragment is held for that position yet.
            override fun getItem(position: Int): Fragment =
                    if (position == 0) RemoteControlFragment.newInstance() else SubtitlesFragment.newInstance()
        }
    }
}
