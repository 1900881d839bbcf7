/*
 * Connects MainActivity to a powered-on Speaker in setup and waits until one card is online. The
 * home page is then exercised through its tile grids, the CommonActivity file lists those tiles
 * start, and the search box. sync() taps the first category tile and waits for FileReadManger to
 * report the index read. indexFrames counts the matching custom frames the Speaker received, so
 * tests can check how often the index was requested. opened() builds the next started activity and
 * polls its rows, so each call must follow the tap that started that list.
 */
package com.jieli.bjbsstorybox.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.jieli.bjbsstorybox.CommonActivity;
import com.jieli.bjbsstorybox.MainActivity;
import com.jieli.bjbsstorybox.R;
import com.jieli.bjbsstorybox.bluetooth.BluetoothClient;
import com.jieli.bjbsstorybox.utils.FileReadManger;
import com.jieli.filebrowse.FileBrowseManager;
import com.jieli.filebrowse.bean.FileStruct;
import com.jieli.filebrowse.bean.SDCardBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import speaker.Host;
import speaker.Speaker;

/** The home page's content jobs against the speaker stand-in: sync, browse, folders and play, search. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private Speaker speaker;
    private MainActivity activity;

    @Before
    public void connect() {
        Host.resetProtocolLayer();
        speaker = new Speaker().turnOn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BluetoothClient.getInstance().connectToDevice(speaker.getDevice());
        assertTrue(Host.runUntil(() -> BluetoothClient.getInstance().isConnected()
                && FileBrowseManager.getInstance().getOnlineDev().size() == 1, 10000));
    }

    private void tapTile(int grid, int position) {
        ((RecyclerView) activity.findViewById(grid)).getChildAt(position).performClick();
        // Host.run(10) lets the click's posted work run before the caller checks anything.
        Host.run(10);
    }

    /** the first category tap reads the index */
    private void sync() {
        tapTile(R.id.rc_home_class, 0);
        assertTrue(Host.runUntil(() -> FileReadManger.getInstance().isReaded(), 10000));
    }

    /** starts the file list that the last tap in from asked for; true once it shows these rows */
    private static RecyclerView opened(Activity from, String... rows) {
        // getNextStartedActivity removes the intent it returns, so each call uses up exactly one
        // started activity.
        CommonActivity list = Robolectric.buildActivity(CommonActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        RecyclerView view = list.findViewById(R.id.rc_file_list);
        assertTrue(Host.runUntil(() -> texts(view).equals(Arrays.asList(rows)), 5000));
        return view;
    }

    private static TextView row(RecyclerView rows, int position) {
        return rows.getChildAt(position).findViewById(R.id.tv_file_list_name);
    }

    private static List<String> texts(RecyclerView rows) {
        List<String> texts = new ArrayList<>();
        // Collects each child's name text in order, so the comparison checks both content and
        // order.
        for (int i = 0; i < rows.getChildCount(); i++) texts.add(row(rows, i).getText().toString());
        return texts;
    }

    /** the index frames 00 01 18 sub the app sent */
    private long indexFrames(int sub) {
        // Frames shorter than four bytes are skipped before bytes 2 and 3 are read.
        return speaker.getCustomFrames().stream().filter(f -> f.length >= 4 && f[2] == 0x18 && f[3] == sub).count();
    }

    @Test
    public void firstCategoryTapSyncsTheIndexOnceUnderTheLoadingDialog() {
        // After a sync the loading dialog is closed and nothing was started, so the first tap only
        // syncs, with exactly one sub 0 frame.
        sync();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertFalse(loading.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, indexFrames(0));

        // The device page's read button then sends two sub 3 frames but no second sub 0 frame, and
        // the index stays read.
        activity.findViewById(R.id.tv_tab_device).performClick();
        activity.findViewById(R.id.btn_start_read_file).performClick();
        assertTrue(Host.runUntil(() -> indexFrames(3) == 2, 5000));
        Host.run(500);
        assertEquals(1, indexFrames(0));
        assertTrue(FileReadManger.getInstance().isReaded());
    }

    @Test
    public void aDamagedOrLostIndexIsDroppedAndTheNextTapReadsAgain() {
        // A damaged index and then a lost one each cost one sub 0 request. Each leaves the index
        // unread with the dialog closed, and the third, healthy tap reads it, for 3 sub 0 frames
        // in all.
        speaker.setIndexDamaged(true);
        tapTile(R.id.rc_home_class, 0);
        assertTrue(Host.runUntil(() -> indexFrames(0) == 1, 5000));
        Host.run(2000);
        assertFalse(FileReadManger.getInstance().isReaded());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        speaker.setIndexDamaged(false);
        speaker.setIndexLost(true);
        tapTile(R.id.rc_home_class, 0);
        assertTrue(Host.runUntil(() -> indexFrames(0) == 2, 5000));
        Host.run(2000);
        assertFalse(FileReadManger.getInstance().isReaded());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        speaker.setIndexLost(false);
        sync();
        assertEquals(3, indexFrames(0));
    }

    /** the device page's read button without a card reads nothing, so the card going in later syncs without a failure */
    @Test
    public void withoutACardOrAConnectionATileTapSaysWhich() {
        // Pressing read while the card is out and then tapping an age tile must show the no-card
        // tip. When the card goes back in, the index syncs and no later toast replaces that tip.
        speaker.setCardOnline(false);
        assertTrue(Host.runUntil(() -> FileBrowseManager.getInstance().getOnlineDev().isEmpty(), 5000));
        activity.findViewById(R.id.tv_tab_device).performClick();
        activity.findViewById(R.id.btn_start_read_file).performClick();
        activity.findViewById(R.id.tv_tab_home).performClick();
        Host.run(10);
        tapTile(R.id.rc_home_age, 0);
        assertEquals(activity.getString(R.string.sd_use_no_insert_tip), ShadowToast.getTextOfLatestToast());
        speaker.setCardOnline(true);
        assertTrue(Host.runUntil(() -> FileReadManger.getInstance().isReaded(), 10000));
        assertEquals(activity.getString(R.string.sd_use_no_insert_tip), ShadowToast.getTextOfLatestToast());
        // Once the link is down, a category tap must show the no-connection tip and start no
        // activity.
        BluetoothClient.getInstance().disconnectDevice();
        assertTrue(Host.runUntil(() -> !BluetoothClient.getInstance().isConnected(), 5000));
        tapTile(R.id.rc_home_class, 0);
        assertEquals(activity.getString(R.string.device_no_connected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** a browse of the card (a folder of tracks, then the root) is no index read */
    @Test
    public void browsingTheCardLeavesTheIndexUnread() {
        // The test browses into folder cluster 0x12 and back to the root, giving each step a
        // second of Host time, and neither step may mark the index read.
        FileReadManger index = FileReadManger.getInstance();
        SDCardBean card = FileBrowseManager.getInstance().getOnlineDev().get(0);
        FileStruct lunyu = new FileStruct();
        lunyu.setName("论语");
        lunyu.setCluster(0x12);
        lunyu.setDevIndex(Speaker.CARD_INDEX);
        FileBrowseManager.getInstance().appenBrowse(lunyu, card);
        Host.run(1000);
        FileBrowseManager.getInstance().backBrowse(card);
        Host.run(1000);
        assertFalse(index.isReaded());
    }

    @Test
    public void categoryAndAgeTilesListTheirGroupsFolders() {
        sync();
        // After the sync this tap opens a list. Rows show a number, the folder name and its track
        // count, with category tile 0 listing one folder and age tile 3 listing two.
        tapTile(R.id.rc_home_class, 0);
        opened(activity, "1、论语  (2 首)");
        tapTile(R.id.rc_home_age, 3);
        opened(activity, "1、润心音乐  (2 首)", "2、论语  (2 首)");
    }

    @Test
    public void aFolderRowListsItsTracksAndATrackRowPlaysMarked() {
        sync();
        tapTile(R.id.rc_home_class, 0);
        RecyclerView folders = opened(activity, "1、论语  (2 首)");
        // The folder row starts the track list from the list activity, not from MainActivity, so
        // that activity is passed to opened.
        folders.getChildAt(0).performClick();
        RecyclerView tracks = opened((Activity) folders.getContext(), "1、论语学而第一", "2、00003为政第二");

        // A played row turns red (255, 71, 65) and the one played before it goes back to black.
        // The last custom frame must equal the exact bytes checked.
        tracks.getChildAt(0).performClick();
        assertTrue(Host.runUntil(() -> row(tracks, 0).getCurrentTextColor() == Color.rgb(255, 71, 65), 5000));
        assertEquals("论语学而第一", speaker.getTrack().name);
        tracks.getChildAt(1).performClick();
        assertTrue(Host.runUntil(() -> row(tracks, 1).getCurrentTextColor() == Color.rgb(255, 71, 65), 5000));
        assertEquals("00003为政第二", speaker.getTrack().name);
        assertEquals(Color.BLACK, row(tracks, 0).getCurrentTextColor());
        List<byte[]> sent = speaker.getCustomFrames();
        assertArrayEquals(new byte[]{0, 1, 7, 1, 0, 3}, sent.get(sent.size() - 1));

        // With the card gone, a track tap must show the no-card tip instead of playing.
        speaker.setCardOnline(false);
        assertTrue(Host.runUntil(() -> FileBrowseManager.getInstance().getOnlineDev().isEmpty(), 5000));
        tracks.getChildAt(0).performClick();
        Host.run(10);
        assertEquals(activity.getString(R.string.sd_use_no_insert_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchListsMatchingTracksAndANumberedHitPlays() {
        sync();
        EditText search = activity.findViewById(R.id.tv_home_search_tip);
        RecyclerView hits = activity.findViewById(R.id.rc_home_searce);
        // "000" must list four numbered hits in exactly this order, and clearing the field must
        // empty the list.
        search.setText("000");
        List<String> numbered = Arrays.asList("1、00004安静的午后", "2、00001小星星", "3、00002两只老虎", "4、00003为政第二");
        assertTrue(Host.runUntil(() -> texts(hits).equals(numbered), 5000));
        search.setText("");
        Host.run(10);
        assertEquals(0, hits.getChildCount());
        // "小星" must give one hit. Tapping it plays 00001小星星, and the last custom frame sent must
        // equal the bytes checked.
        search.setText("小星");
        assertTrue(Host.runUntil(() -> hits.getChildCount() == 1, 5000));
        hits.getChildAt(0).performClick();
        assertTrue(Host.runUntil(() -> speaker.getTrack().name.equals("00001小星星"), 5000));
        List<byte[]> sent = speaker.getCustomFrames();
        assertArrayEquals(new byte[]{0, 1, 7, 2, 0, 1}, sent.get(sent.size() - 1));
    }
}
