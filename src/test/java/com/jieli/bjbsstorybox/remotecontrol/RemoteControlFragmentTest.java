/*
 * Drives the remote tab of MainActivity through clicks and checks what the Speaker receives,
 * mostly as custom frames compared byte for byte. A test must call connect() before any key that
 * is meant to send, because without a connection the keys only toast. Screens opened by a key are
 * CommonActivity instances built from the intent that the tap recorded, and screen() builds the
 * same forms straight from a layout id. sent() and assertSent() require the exact frames in order,
 * with nothing extra.
 */
package com.jieli.bjbsstorybox.remotecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.qqtheme.framework.widget.WheelView;

import com.jieli.bjbsstorybox.CommonActivity;
import com.jieli.bjbsstorybox.MainActivity;
import com.jieli.bjbsstorybox.R;
import com.jieli.bjbsstorybox.bluetooth.BluetoothClient;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import me.wcy.lrcview.LrcView;
import speaker.Host;
import speaker.Speaker;

/** The remote-control page, its keypad and segment screens, its timer and A-B dialogs and the lyrics page, against the speaker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlFragmentTest {
    private Speaker speaker;
    private MainActivity activity;

    /**
     * Resets the protocol layer before powering a new Speaker, then builds MainActivity and
     * switches to the remote tab. Idling the main looper lets the tab change finish before a test
     * looks up its views.
     */
    @Before
    public void openTheRemotePage() {
        Host.resetProtocolLayer();
        speaker = new Speaker().turnOn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tv_tab_remote).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect() {
        BluetoothClient.getInstance().connectToDevice(speaker.getDevice());
        assertTrue(Host.runUntil(() -> BluetoothClient.getInstance().isConnected(), 10000));
    }

    private void tap(int id) {
        // After the click, the host is advanced for 10 ms so that the click's follow-up work can
        // run.
        activity.findViewById(id).performClick();
        Host.run(10);
    }

    /** taps the key that opens a CommonActivity screen and starts that screen */
    private CommonActivity open(int key) {
        tap(key);
        // getNextStartedActivity takes the intent that the tap fired. If the key started nothing,
        // it is null and building fails.
        return Robolectric.buildActivity(CommonActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /**
     * Builds the form from a layout id passed under the KEY_INFLATE_VIEW_ID extra, with no key
     * tap, so a form can be tried without going through the remote tab.
     */
    private static CommonActivity screen(int layout) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonActivity.class).putExtra("KEY_INFLATE_VIEW_ID", layout);
        return Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
    }

    /** taps keypad keys by grid position: 0-8 are 1-9, 9 delete, 10 is 0, 11 OK */
    private static void keypad(CommonActivity screen, int... positions) {
        RecyclerView grid = screen.findViewById(R.id.rc_num);
        // Cells are looked up by child index, so all twelve must be laid out as children of the
        // grid.
        for (int position : positions) grid.getChildAt(position).performClick();
        Host.run(10);
    }

    /**
     * Fills the three start and end pairs in order from values, which must hold exactly six
     * strings, then taps the title bar's right button to submit.
     */
    private static void segments(CommonActivity screen, String... values) {
        int[] fields = {R.id.setting_137_1_start, R.id.setting_137_1_end, R.id.setting_137_2_start,
                R.id.setting_137_2_end, R.id.setting_137_3_start, R.id.setting_137_3_end};
        for (int i = 0; i < fields.length; i++) ((EditText) screen.findViewById(fields[i])).setText(values[i]);
        screen.findViewById(R.id.ibtn_common_right).performClick();
        Host.run(10);
    }

    /** the custom frames sent, but the plan-list request of the Plans page (the next page) on connecting */
    private List<byte[]> sent() {
        return speaker.getCustomFrames().stream().filter(f -> !Arrays.equals(f, new byte[]{0, 1, 2, 3})).collect(Collectors.toList());
    }

    private void assertSent(byte[]... frames) {
        // Waits until at least as many frames have arrived, then runs 100 ms more so that any
        // extra frame would show up. It then requires the exact count and each frame byte for
        // byte, in order.
        assertTrue(Host.runUntil(() -> sent().size() >= frames.length, 5000));
        Host.run(100);
        List<byte[]> sent = sent();
        assertEquals(frames.length, sent.size());
        for (int i = 0; i < frames.length; i++) assertArrayEquals(frames[i], sent.get(i));
    }

    @Test
    public void volumeKeysStepTheSpeakerAndEachKeySendsItsCode() {
        connect();
        int volume = speaker.getVolume();
        // The volume keys are checked by the speaker's volume, not by frames: one step up and then
        // one down returns the volume to where it started.
        tap(R.id.iv_remove_control_volume_add);
        assertTrue(Host.runUntil(() -> speaker.getVolume() == volume + 1, 5000));
        tap(R.id.iv_remove_control_volume_down);
        assertTrue(Host.runUntil(() -> speaker.getVolume() == volume, 5000));

        int[] keys = {R.id.ll_remote_control_mode, R.id.ll_remote_control_playmode, R.id.ll_remote_control_menu,
                R.id.ll_remote_control_back, R.id.ll_remote_control_recorder, R.id.ll_remote_control_time,
                R.id.ll_remote_control_radio, R.id.tv_remote_control_comfirm, R.id.btn_remote_control_prev,
                R.id.btn_remote_control_next, R.id.btn_remote_control_fast, R.id.btn_remote_control_fast_back,
                R.id.ll_remote_control_child_lock, R.id.ll_remote_control_power};
        // codes[i] is the key code for keys[i]. Each tap is expected to send the three-byte frame
        // 00 01 code.
        int[] codes = {0x06, 0x09, 0x0B, 0x0C, 0x0F, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x05, 0x04};
        byte[][] frames = new byte[keys.length][];
        for (int i = 0; i < keys.length; i++) {
            tap(keys[i]);
            frames[i] = new byte[]{0x00, 0x01, (byte) codes[i]};
        }
        assertSent(frames);
    }

    @Test
    public void withoutAConnectionKeysToastAndSendNothing() {
        int[] keys = {R.id.ll_remote_control_power, R.id.iv_remove_control_volume_add, R.id.ll_remote_control_num,
                R.id.ll_remote_control_setting, R.id.ll_remote_control_subitles};
        for (int key : keys) tap(key);
        // Each of the five taps shows one toast, so the count equals the number of keys, and the
        // last toast says the device is not connected.
        assertEquals(keys.length, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.device_no_connected), ShadowToast.getTextOfLatestToast());
        // None of the keys opened a screen or sent a frame.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(sent().isEmpty());
    }

    @Test
    public void keypadSendsTheTypedNumber() {
        connect();
        CommonActivity screen = open(R.id.ll_remote_control_num);
        // Positions 5, 4, 10, 2 and 9 are the keys 6, 5, 0, 3 and delete, so the display reads
        // 650.
        keypad(screen, 5, 4, 10, 2, 9);
        assertEquals("650", ((TextView) screen.findViewById(R.id.tv_num_show)).getText().toString());
        keypad(screen, 11);
        // OK sends the number after 00 01 07 as two big-endian bytes. 650 is 0x028A, so the bytes
        // are 02 8A.
        assertSent(new byte[]{0x00, 0x01, 0x07, 0x02, 0x02, (byte) 0x8A});
    }

    @Test
    public void segmentSettingSendsTheValidPairs() {
        connect();
        // Segment two is left empty while segments one and three are filled.
        segments(open(R.id.ll_remote_control_setting), "1", "3", "", "", "300", "400");
        // After 00 01 0D, each bound goes as two big-endian bytes: 1 and 3 as 00 01 00 03, the
        // empty pair as zeros, and 300 and 400 as 01 2C and 01 90.
        assertSent(new byte[]{0x00, 0x01, 0x0D, 0, 1, 0, 3, 0, 0, 0, 0, 1, 0x2C, 1, (byte) 0x90});
    }

    @Test
    public void keypadAndSegmentFormsRefuseBadInputAndSendNothing() {
        connect();
        CommonActivity keypad = screen(R.layout.view_stub_fragment_num);
        // Pressing OK with nothing typed shows the input prompt.
        keypad(keypad, 11);
        assertEquals(keypad.getString(R.string.tip_input_num), ShadowToast.getTextOfLatestToast());
        // The keys are 6, 5, 5, 3 and then 6 again. The display keeps 6553, so the fifth digit is
        // not taken.
        keypad(keypad, 5, 4, 4, 2, 5);
        assertEquals("6553", ((TextView) keypad.findViewById(R.id.tv_num_show)).getText().toString());

        CommonActivity setting = screen(R.layout.view_stub_fragment_137setting);
        segments(setting, "", "", "", "", "", "");
        assertEquals(setting.getString(R.string.tip_setting_137_input_err_novalue), ShadowToast.getTextOfLatestToast());
        // A start without an end fails segment one.
        segments(setting, "2", "", "", "", "", "");
        assertEquals("播放段落一输入不正确！", ShadowToast.getTextOfLatestToast());
        // A 0 to 0 pair fails segment two, although a fully empty pair is accepted in the sending
        // test.
        segments(setting, "1", "1", "0", "0", "", "");
        assertEquals("播放段落二输入不正确！", ShadowToast.getTextOfLatestToast());
        // A start of 5 after an end of 2 fails segment three.
        segments(setting, "1", "1", "", "", "5", "2");
        assertEquals("播放段落三输入不正确！", ShadowToast.getTextOfLatestToast());
        // Half a second later, none of the refused forms has sent a frame.
        Host.run(500);
        assertTrue(sent().isEmpty());
    }

    @Test
    public void lyricsKeyOpensTheLyricsThatFollowThePlayingTime() {
        connect();
        // Track 3 has no lyrics file, so the lyrics key only toasts.
        speaker.playTrack(3);
        Host.run(1000);
        tap(R.id.ll_remote_control_subitles);
        assertEquals("没有歌词文件", ShadowToast.getTextOfLatestToast());

        speaker.playTrack(2);
        LrcView lyrics = activity.findViewById(R.id.lrc_view);
        // The remote page's lyrics view loads track 2 by itself. mLines, read by reflection, holds
        // three lines once the load is done.
        assertTrue(Host.runUntil(() -> ReflectionHelpers.<List<?>>getField(lyrics, "mLines").size() == 3, 5000));
        tap(R.id.ll_remote_control_subitles);
        ViewPager pager = activity.findViewById(R.id.vp_container);
        // The key scrolls the pager to the lyrics page, so the pager's scroll offset equals the
        // left edge of the view that holds the lyrics.
        assertEquals(((android.view.View) lyrics.getParent()).getLeft(), pager.getScrollX());
        assertEquals(0, (int) ReflectionHelpers.getField(lyrics, "mCurrentLine"));
        // After 5.5 s of playing, the highlighted line has moved from index 0 to index 1.
        Host.run(5500);
        assertEquals(1, (int) ReflectionHelpers.getField(lyrics, "mCurrentLine"));

        // Leaving and re-entering the remote tab creates a new LrcView, which must load the lyrics
        // again on its own.
        tap(R.id.tv_tab_device);
        tap(R.id.tv_tab_remote);
        LrcView again = activity.findViewById(R.id.lrc_view);
        assertTrue(again != lyrics);
        assertTrue(Host.runUntil(() -> ReflectionHelpers.<List<?>>getField(again, "mLines").size() == 3, 5000));
    }

    /** waits for the speaker's push to open a dialog, newer than the one given */
    private static Dialog opened(Dialog before) {
        // The identity comparison with before keeps a dialog that is already showing from being
        // taken for the new one. Pass null for the first dialog.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void speakerTimerAndAbStatesOpenTheirDialogsAndTheTimerIsSet() {
        connect();
        speaker.playTrack(2);
        // A pushed timer state, not a tap, opens the dialog. It starts switched off at 21:00, and
        // the wheel indexes equal the hour and the minute.
        speaker.pushTimer(0x17);
        Dialog timer = opened(null);
        SwitchButton on = timer.findViewById(R.id.sw_time_count_setting);
        WheelView hour = timer.findViewById(R.id.dialog_bhour);
        WheelView minute = timer.findViewById(R.id.dialog_bmin);
        assertEquals(Arrays.asList(false, 21, 0), Arrays.asList(on.isChecked(), hour.getSelectedIndex(), minute.getSelectedIndex()));
        on.setChecked(true);
        hour.setSelectedIndex(22);
        minute.setSelectedIndex(15);
        // Clicks the second child of the dialog's last row. The success toast and the closed
        // dialog that follow show that this child confirms the setting.
        ViewGroup root = (ViewGroup) ((ViewGroup) timer.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(1).performClick();
        assertTrue(Host.runUntil(() -> activity.getString(R.string.tip_setting_success).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(timer.isShowing());
        // The speaker now holds the timer as {on, hour, minute}, that is 1, 22 and 15.
        assertArrayEquals(new int[]{1, 22, 15}, speaker.getTimer(0x17));
        // A pushed reply of 00 01 17 02 00 for the same timer makes the page show the failure
        // toast.
        speaker.pushCustom(new byte[]{0, 1, 0x17, 2, 0});
        assertTrue(Host.runUntil(() -> activity.getString(R.string.tip_setting_fail).equals(ShadowToast.getTextOfLatestToast()), 5000));

        speaker.pushAbState(false);
        // An A-B state push opens a dialog newer than the timer dialog. Its range bar spans the
        // track length in seconds and starts at 00:00.
        Dialog ab = opened(timer);
        assertEquals(speaker.getTrack().lengthSec, (float) ReflectionHelpers.getField(ab.findViewById(R.id.range_bar), "max"), 0);
        assertEquals("00:00", ((TextView) ab.findViewById(R.id.tv_a_and_b_start_time)).getText().toString());
    }
}
