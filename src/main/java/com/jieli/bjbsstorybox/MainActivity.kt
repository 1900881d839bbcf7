/*
 * Main screen that links a ViewPager of four fragments to four tab views. The adapter creates a
 * fragment for each position. Whenever a page becomes primary, only that page's tab is marked
 * selected. A tab click moves the pager to the tab's index without animation, so the order of the
 * tab list must match the positions in getItem.
 */
package com.jieli.bjbsstorybox

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.ViewGroup
import android.widget.TextView
import com.jieli.bjbsstorybox.base.BaseActivity
import com.jieli.bjbsstorybox.device.DeviceFragment
import com.jieli.bjbsstorybox.home.HomeFragment
import com.jieli.bjbsstorybox.remotecontrol.RemoteControlContainerFragment
import com.jieli.bjbsstorybox.schedule.ScheduleFragment

/**
 * Launcher: the pages home (0), remote control with lyrics (1), plans (2) and devices (3) in
 * ViewPager vp_main, and a tab bar that switches them and marks the one shown.
 */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val pager = findViewById<ViewPager>(R.id.vp_main)
        // The list index of each id is the page position used by getCount, getItem and the click
        // handler.
        val tabs = listOf(R.id.tv_tab_home, R.id.tv_tab_remote, R.id.tv_tab_schedule, R.id.tv_tab_device)
                .map { findViewById<TextView>(it) }
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            // The page count follows the number of tabs. Any position past 2 falls to the else
            // branch and yields DeviceFragment.
            override fun getCount() = tabs.size

            // FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment
            // for that position yet.
            override fun getItem(position: Int): Fragment = when (position) {
                0 -> HomeFragment.newInstance()
                1 -> RemoteControlContainerFragment()
                2 -> ScheduleFragment.newInstance()
                else -> DeviceFragment.newInstance()
            }

            override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
                super.setPrimaryItem(container, position, item)
                // Runs on every page change, from a swipe as well as from a click, so the selected
                // tab always follows the page shown.
                tabs.forEachIndexed { i, tab -> tab.isSelected = i == position }
            }
        }
        // false jumps straight to the page with no scroll animation.
        tabs.forEachIndexed { i, tab -> tab.setOnClickListener { pager.setCurrentItem(i, false) } }
    }
}
