package com.jieli.bjbsstorybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jieli.bjbsstorybox.bean.AdapterBean;
import com.jieli.bjbsstorybox.device.DeviceFragment;
import com.jieli.bjbsstorybox.home.AgeAdapter;
import com.jieli.bjbsstorybox.home.ClassAdapter;
import com.jieli.bjbsstorybox.home.HomeFragment;
import com.jieli.bjbsstorybox.remotecontrol.RemoteControlContainerFragment;
import com.jieli.bjbsstorybox.schedule.ScheduleFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ViewPager pager;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        pager = activity.findViewById(R.id.vp_main);
    }

    private Fragment page(int position) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_main + ":" + position);
    }

    /** the page's view is the one the pager has scrolled to */
    private boolean shown(int position) {
        View view = page(position).getView();
        return view != null && view.getParent() == pager && view.getLeft() == pager.getScrollX();
    }

    @Test
    public void tabsShowEachOfTheFourPages() {
        int[] tabs = {R.id.tv_tab_home, R.id.tv_tab_remote, R.id.tv_tab_schedule, R.id.tv_tab_device};
        Class<?>[] pages = {HomeFragment.class, RemoteControlContainerFragment.class, ScheduleFragment.class, DeviceFragment.class};
        assertEquals(4, pager.getAdapter().getCount());
        for (int i = tabs.length - 1; i >= 0; i--) {
            activity.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(pages[i].isInstance(page(i)));
            assertTrue(shown(i));
            assertTrue(activity.findViewById(tabs[i]).isSelected());
        }
        assertTrue(activity.findViewById(R.id.vp_container) instanceof ViewPager);
    }

    @Test
    public void homeFillsItsGridsFromTheArrays() {
        RecyclerView classes = activity.findViewById(R.id.rc_home_class);
        RecyclerView ages = activity.findViewById(R.id.rc_home_age);
        RecyclerView tips = activity.findViewById(R.id.rc_home_tip);
        String[] classTitles = activity.getResources().getStringArray(R.array.home_class_title);
        assertEquals(8, classes.getAdapter().getItemCount());
        for (int i = 0; i < 8; i++) {
            assertEquals(classTitles[i], ((ClassAdapter) classes.getAdapter()).getItem(i).getTitle());
        }
        assertEquals(4, ages.getAdapter().getItemCount());
        AdapterBean<Integer> age = ((AgeAdapter) ages.getAdapter()).getItem(3);
        assertEquals(activity.getResources().getStringArray(R.array.home_age_title)[3], age.getTitle());
        assertEquals(R.mipmap.ic_home_age_play, age.getRes2());
        assertEquals(R.mipmap.bg_home_age_4, age.getExtrea());
        assertEquals(activity.getResources().obtainTypedArray(R.array.home_tip_res).length(), tips.getAdapter().getItemCount());
        assertEquals(classTitles[0], ((TextView) classes.getChildAt(0).findViewById(R.id.tv_home_class_name)).getText().toString());
    }

    @Test
    public void tipTapShowsThePlanPage() {
        RecyclerView tips = activity.findViewById(R.id.rc_home_tip);
        tips.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(2) instanceof ScheduleFragment);
        assertTrue(shown(2));
    }
}
