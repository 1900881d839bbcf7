/*
 * Exercises the Plans tab and ScheduleManager against a connected Speaker. The first test runs
 * from the plan list the speaker reports on connecting, through adding, editing and deleting in
 * ScheduleEditActivity and a confirm dialog, to the refusals when the list is full or the speaker
 * is gone. It checks both the rows shown and the plans the speaker stores. The second test saves
 * plans for today's weekday and drives the timed schedule check on an RxJava TestScheduler, so the
 * start and stop frames it sends can be checked without waiting for real minutes.
 */
package com.jieli.bjbsstorybox.schedule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.jieli.bjbsstorybox.MainActivity;
import com.jieli.bjbsstorybox.R;
import com.jieli.bjbsstorybox.bluetooth.BluetoothClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;
import speaker.Host;
import speaker.Speaker;

/** The Plans page with its editor, and the plan timer, against the speaker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleEditActivityTest {
    private Speaker speaker;

    @Before
    public void turnOn() {
        Host.resetProtocolLayer();
        speaker = new Speaker().turnOn();
    }

    private void connect() {
        BluetoothClient.getInstance().connectToDevice(speaker.getDevice());
        assertTrue(Host.runUntil(() -> BluetoothClient.getInstance().isConnected(), 10000));
    }

    /** each row as title, weekday, times and numbers */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        int[] ids = {R.id.tv_schedule_title, R.id.tv_schedule_date, R.id.tv_schedule_time, R.id.tv_schedule_num};
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            // Each row joins its four texts with a trailing bar, for example 晨读|周一|07:00 - 07:30|1
            // - 3|. Only rows laid out as children are read.
            for (int id : ids) row.append(((TextView) list.getChildAt(i).findViewById(id)).getText()).append('|');
            rows.add(row.toString());
        }
        return rows;
    }

    /** starts the editor the last tap asked for, sets title and begin time and saves */
    private static void edit(MainActivity activity, String title, int day, int bHour, int bMin) {
        // The intent comes from the add key or from a row tap. The day runs from 1 for Monday to 7
        // for Sunday and is set at spinner position day - 1, and the end number is 300 on every
        // call.
        ScheduleEditActivity editor = Robolectric.buildActivity(ScheduleEditActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.et_schedule_title)).setText(title);
        ((Spinner) editor.findViewById(R.id.sp_schedule_date)).setSelection(day - 1);
        ((NumberPicker) editor.findViewById(R.id.np_schedule_begin_hour)).setValue(bHour);
        ((NumberPicker) editor.findViewById(R.id.np_schedule_begin_min)).setValue(bMin);
        ((EditText) editor.findViewById(R.id.et_schedule_enum)).setText("300");
        editor.findViewById(R.id.btn_schedule_save).performClick();
        // isFinishing confirms that the form was accepted and the editor closed itself.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void plansPageShowsAddsEditsAndDeletesTheSpeakersPlans() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab is chosen before connecting, so the list fills from what the connection brings.
        activity.findViewById(R.id.tv_tab_schedule).performClick();
        RecyclerView list = activity.findViewById(R.id.rc_schedule);
        connect();
        // After connecting, the list shows the speaker's single plan.
        assertTrue(Host.runUntil(() -> rows(list).equals(Collections.singletonList("晨读|周一|07:00 - 07:30|1 - 3|")), 5000));

        activity.findViewById(R.id.ibtn_schedule_add).performClick();
        // Day 3 shows as 周三. The end time stays at 09:00 because edit sets only the begin time,
        // and the numbers read 1 - 300.
        edit(activity, "早读", 3, 6, 5);
        List<String> added = Arrays.asList("晨读|周一|07:00 - 07:30|1 - 3|", "早读|周三|06:05 - 09:00|1 - 300|");
        assertTrue(Host.runUntil(() -> rows(list).equals(added), 5000));
        // The added plan is the speaker's second entry and carries index 2.
        assertEquals(2, speaker.getPlans().get(1).index);

        // Tapping a row opens the editor on that plan. Saving changes it in place, and it keeps
        // index 2.
        list.getChildAt(1).performClick();
        edit(activity, "晚安", 7, 20, 0);
        List<String> edited = Arrays.asList("晨读|周一|07:00 - 07:30|1 - 3|", "晚安|周日|20:00 - 09:00|1 - 300|");
        assertTrue(Host.runUntil(() -> rows(list).equals(edited), 5000));
        assertEquals(Arrays.asList(2, 7, 20, 300), Arrays.asList(speaker.getPlans().get(1).index, speaker.getPlans().get(1).date,
                speaker.getPlans().get(1).bHour, speaker.getPlans().get(1).eNum));

        // Deleting the first row asks first, and the second button of the dialog's last row
        // confirms.
        list.getChildAt(0).findViewById(R.id.iv_schedule_del).performClick();
        Host.run(10);
        ViewGroup ask = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) ask.getChildAt(ask.getChildCount() - 1)).getChildAt(1).performClick();
        // By now seven custom frames have arrived, counting from connecting through the delete.
        // The sixth, at list index 5, is 00 01 02 02 01.
        assertTrue(Host.runUntil(() -> speaker.getCustomFrames().size() == 7, 5000));
        Host.run(100);
        assertEquals(Collections.singletonList(edited.get(1)), rows(list));
        // The remaining plan keeps index 2 and is not renumbered.
        assertEquals(2, speaker.getPlans().get(0).index);
        assertArrayEquals(new byte[]{0, 1, 2, 2, 1}, speaker.getCustomFrames().get(5));

        // With seven saved plans, the add key refuses with the maximum tip and starts no editor.
        ScheduleManager.INSTANCE.saveSchedules(Collections.nCopies(7, new ScheduleBean(3, "", 1, 8, 0, 9, 0, 1, 1)));
        activity.findViewById(R.id.ibtn_schedule_add).performClick();
        Host.run(10);
        assertEquals(activity.getString(R.string.tip_max_schedule), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once disconnected, confirming a delete only toasts, and the row stays.
        BluetoothClient.getInstance().disconnectDevice();
        assertTrue(Host.runUntil(() -> !BluetoothClient.getInstance().isConnected(), 5000));
        list.getChildAt(0).findViewById(R.id.iv_schedule_del).performClick();
        Host.run(10);
        ask = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) ask.getChildAt(ask.getChildCount() - 1)).getChildAt(1).performClick();
        Host.run(10);
        assertEquals(activity.getString(R.string.device_no_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(edited.get(1)), rows(list));
    }

    @Test
    public void scheduleCheckStartsAndStopsPlansAtTheirMinutesOnTheirWeekday() throws InterruptedException {
        connect();
        // Sleeps past the end of the minute if fewer than ten seconds remain, so the minute read
        // next stays current through the 10-second check below.
        if (Calendar.getInstance().get(Calendar.SECOND) > 50) Thread.sleep(11000);
        Calendar now = Calendar.getInstance();
        // Turns Calendar's Sunday=1 to Saturday=7 into Monday=1 to Sunday=7. Monday, which is 2,
        // gives (2+5)%7+1 = 1, and Sunday, which is 1, gives 7.
        int day = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, hour = now.get(Calendar.HOUR_OF_DAY), min = now.get(Calendar.MINUTE);
        // starting begins at the current minute. ending began 23 hours earlier, modulo 24, and
        // ends now. otherDay has both times at now but falls on the next weekday, with 7 wrapping
        // to 1.
        ScheduleBean starting = new ScheduleBean(4, "早", day, hour, min, (hour + 1) % 24, min, 1, 2);
        ScheduleBean ending = new ScheduleBean(5, "晚", day, (hour + 23) % 24, min, hour, min, 1, 2);
        ScheduleBean otherDay = new ScheduleBean(6, "周", day % 7 + 1, hour, min, hour, min, 1, 2);
        ScheduleManager.INSTANCE.saveSchedules(Arrays.asList(starting, ending, otherDay));
        TestScheduler clock = new TestScheduler();
        // startScheduleCheck is called between installing and resetting these handlers, so the
        // check gets the virtual computation clock and runs its IO work at once on the calling
        // thread.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Stopping first leaves only the newly started check running.
        ScheduleManager.INSTANCE.stopScheduleCheck();
        ScheduleManager.INSTANCE.startScheduleCheck();
        RxJavaPlugins.reset();
        // Advancing the virtual clock by 10 s runs the check's timed work with no real wait.
        clock.advanceTimeBy(10, TimeUnit.SECONDS);
        // Plan 4, which starts this minute, reaches the speaker's list, and plan 5, which ends
        // now, brings the frame 00 01 02 02 05.
        assertTrue(Host.runUntil(() -> speaker.getPlans().stream().anyMatch(plan -> plan.index == 4)
                && speaker.getCustomFrames().stream().anyMatch(f -> Arrays.equals(f, new byte[]{0, 1, 2, 2, 5})), 5000));
        ScheduleManager.INSTANCE.stopScheduleCheck();
        Host.run(100);
        // Plan 6 falls on another weekday, so no frame with third byte 2 names it unless the
        // fourth byte is 3.
        assertFalse(speaker.getCustomFrames().stream().anyMatch(f -> f.length > 4 && f[2] == 2 && f[3] != 3 && f[4] == 6));

        // its end, then its start a week later, as the check calls them
        ScheduleManager.INSTANCE.sendStopPlanCmdToDevice(starting);
        ScheduleManager.INSTANCE.sendStartPlanCmdToDevice(starting);
        // Exactly two frames of 00 01 02 01 04 must be seen once both calls have run.
        assertTrue(Host.runUntil(() -> speaker.getCustomFrames().stream().filter(f -> f.length > 4 && f[2] == 2 && f[3] == 1 && f[4] == 4).count() == 2, 5000));
    }
}
