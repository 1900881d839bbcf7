package com.jieli.bjbsstorybox.schedule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.jieli.bjbsstorybox.R;
import com.jieli.bjbsstorybox.bluetooth.BluetoothClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Collections;

import speaker.Host;
import speaker.Speaker;

@RunWith(RobolectricTestRunner.class)
public class ScheduleEditActivityTest {
    private Speaker speaker;

    @Before
    public void connect() {
        Host.grantBluetoothPermissions();
        Host.resetProtocolLayer();
        Host.resetSingletons("com.jieli.bjbsstorybox.bluetooth.BluetoothClient");
        speaker = new Speaker().turnOn();
        BluetoothClient.getInstance().connectToDevice(speaker.getDevice());
        assertTrue(Host.runUntil(() -> BluetoothClient.getInstance().isConnected(), 10000));
    }

    private ScheduleEditActivity open(boolean add, int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleEditActivity.class)
                .putExtra("is_add", add).putExtra("index", index);
        return Robolectric.buildActivity(ScheduleEditActivity.class, intent).setup().get();
    }

    /** the plan frame the speaker received after the activity saved and closed */
    private byte[] saved(ScheduleEditActivity activity) {
        activity.findViewById(R.id.btn_schedule_save).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(Host.runUntil(() -> !speaker.getCustomFrames().isEmpty(), 5000));
        return speaker.getCustomFrames().get(0);
    }

    private static byte[] frame(int index, int bHour, int bMin, int eHour, int eMin, int day, int bNum, int eNum, String title) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] text = title.getBytes(Charset.forName("gbk"));
        out.write(new byte[]{0, 1, 2, 1, (byte) index, (byte) bHour, (byte) bMin, (byte) eHour, (byte) eMin, (byte) day,
                (byte) (bNum >> 8), (byte) bNum, (byte) (eNum >> 8), (byte) eNum, (byte) text.length}, 0, 15);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    @Test
    public void addSendsTheNewPlanUnderTheFreeNumber() {
        ScheduleEditActivity activity = open(true, 2);
        ((EditText) activity.findViewById(R.id.et_schedule_title)).setText("早读");
        ((Spinner) activity.findViewById(R.id.sp_schedule_date)).setSelection(2);
        ((NumberPicker) activity.findViewById(R.id.np_schedule_begin_hour)).setValue(7);
        ((NumberPicker) activity.findViewById(R.id.np_schedule_begin_min)).setValue(30);
        ((NumberPicker) activity.findViewById(R.id.np_schedule_end_hour)).setValue(8);
        ((NumberPicker) activity.findViewById(R.id.np_schedule_end_min)).setValue(15);
        ((EditText) activity.findViewById(R.id.et_schedule_bnum)).setText("12");
        ((EditText) activity.findViewById(R.id.et_schedule_enum)).setText("300");
        assertArrayEquals(frame(2, 7, 30, 8, 15, 3, 12, 300, "早读"), saved(activity));
    }

    @Test
    public void editSendsThePlanAtTheListPositionUnderItsOwnNumber() {
        ScheduleManager.INSTANCE.saveSchedules(Collections.singletonList(new ScheduleBean(3, "晚安", 7, 20, 0, 20, 30, 5, 6)));
        ScheduleEditActivity activity = open(false, 0);
        assertEquals("晚安", ((EditText) activity.findViewById(R.id.et_schedule_title)).getText().toString());
        assertArrayEquals(frame(3, 20, 0, 20, 30, 7, 5, 6, "晚安"), saved(activity));
    }
}
