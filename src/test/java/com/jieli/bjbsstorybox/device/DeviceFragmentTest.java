/*
 * Opens MainActivity's device tab with a powered-on Speaker and waits for the device list to show
 * a single row. The tests then drive the refresh button, taps on that row, the policy links and
 * the stop button. Scanning is judged by the callbacks registered on the shadow LE scanner, and
 * connection by the row's status icon. restart() rebuilds the client after a protocol-layer reset,
 * which lets the tests check whether a link comes back on its own.
 */
package com.jieli.bjbsstorybox.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.jieli.bjbsstorybox.MainActivity;
import com.jieli.bjbsstorybox.R;
import com.jieli.bjbsstorybox.WebActivity;
import com.jieli.bjbsstorybox.bean.FileBean;
import com.jieli.bjbsstorybox.bluetooth.BluetoothClient;
import com.jieli.bjbsstorybox.bluetooth.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import speaker.Host;
import speaker.Speaker;

@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest {
    private Speaker speaker;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void openTheDevicePage() {
        Host.resetProtocolLayer();
        speaker = new Speaker().turnOn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tv_tab_device).performClick();
        list = activity.findViewById(R.id.rc_device_list);
        // Every test treats this single row as the Speaker.
        assertTrue(Host.runUntil(() -> list.getChildCount() == 1, 5000));
    }

    private static boolean scanning() {
        // True while at least one LE scan callback is registered with the shadow scanner.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    private void refresh() {
        // Any scan already running is stopped first, so scanning() afterwards reflects only what
        // the refresh click started.
        BluetoothClient.getInstance().stopScan();
        activity.findViewById(R.id.tv_device_list_refresh).performClick();
        Host.run(10);
    }

    private boolean rowConnected() {
        // Connection state is read from whether row 0's status icon is selected.
        return list.getChildAt(0).findViewById(R.id.iv_device_status).isSelected();
    }

    /** a new process: the app starts its Bluetooth client again */
    private static void restart() {
        Host.resetProtocolLayer();
        BluetoothClient.getInstance();
    }

    @Test
    public void refreshAsksForLocationAndScansOnlyWithGpsOn() {
        // The first refresh has no location permission. It must request only fine location and not
        // scan, and delivering a granted result must start the scan.
        refresh();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertFalse(scanning());
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(scanning());

        // With GPS disabled, a refresh must show the location toast and leave no scan running.
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        refresh();
        assertEquals("请打开位置信息(GPS)", ShadowToast.getTextOfLatestToast());
        assertFalse(scanning());
    }

    @Test
    public void tapConnectsAndTapAgainDisconnectsAndForgets() {
        // The tap shows the dialog tagged connet_to_ble. Once the Speaker has a clock set, the
        // dialog must be gone, the success toast shown and the row selected.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("connet_to_ble"));
        assertTrue(Host.runUntil(() -> speaker.getClock() != null, 10000));
        Host.run(100);
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("connet_to_ble"));
        assertEquals(activity.getString(R.string.bt_connect_successed), ShadowToast.getTextOfLatestToast());
        assertTrue(rowConnected());
        DeviceInfo info = BluetoothClient.getInstance().getDeviceInfo();
        assertEquals(speaker.getVolume(), info.getVolume());
        assertEquals(speaker.getBattery(), info.getBattery());

        // A second tap disconnects. After restart the client must stay disconnected for 5 s, so a
        // link the user dropped is not brought back.
        list.getChildAt(0).performClick();
        assertTrue(Host.runUntil(() -> !BluetoothClient.getInstance().isConnected(), 5000));
        Host.run(100);
        assertEquals(activity.getString(R.string.bt_connect_disconnected), ShadowToast.getTextOfLatestToast());
        assertFalse(rowConnected());
        restart();
        assertFalse(Host.runUntil(() -> BluetoothClient.getInstance().isConnected(), 5000));

        // A link made straight through the client, by contrast, must come back after restart.
        BluetoothClient.getInstance().connectToDevice(speaker.getDevice());
        assertTrue(Host.runUntil(() -> BluetoothClient.getInstance().isConnected(), 10000));
        restart();
        assertTrue(Host.runUntil(() -> BluetoothClient.getInstance().isConnected(), 10000));
    }

    @Test
    public void privacyPolicyAndServiceAgreementOpenTheirPages() throws Exception {
        // Each pair gives the expected title and the asset file, in the same order as links.
        String[][] pages = {{"隐私政策", "privacy.html"}, {"用户服务协议", "service.html"}};
        int[] links = {R.id.tv_privacy_policy, R.id.tv_service_agreement};
        for (int i = 0; i < links.length; i++) {
            activity.findViewById(links[i]).performClick();
            // WebActivity is built from the intent the click started. Its title, the loaded asset
            // URL and a non-empty asset file are all checked.
            WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            assertEquals(pages[i][0], ((TextView) web.findViewById(R.id.tv_web_title)).getText().toString());
            assertEquals("file:///android_asset/" + pages[i][1], shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
            assertTrue(web.getAssets().open(pages[i][1]).available() > 0);
        }
    }

    @Test
    public void stopButtonLogsTheCachedRows() {
        FileBean folder = new FileBean();
        folder.setName("论语");
        boolean[] saved = new boolean[1];
        // LitePal saves the row off the test thread, so the test waits for success before pressing
        // stop.
        LitePal.saveAllAsync(Collections.singletonList(folder)).listen(success -> saved[0] = success);
        assertTrue(Host.runUntil(() -> saved[0], 5000));
        activity.findViewById(R.id.btn_stop_read_file).performClick();
        // The stop button must log the saved row under tag "sen" in two forms: with the "cache-->"
        // prefix and index 0, and with the "age1- -->" prefix.
        String row = "index=0\t" + folder;
        assertTrue(Host.runUntil(() -> ShadowLog.getLogsForTag("sen").stream().anyMatch(log -> log.msg.equals("cache-->" + row)), 5000));
        assertTrue(ShadowLog.getLogsForTag("sen").stream().anyMatch(log -> log.msg.equals("age1- -->0\t" + folder)));
    }
}
