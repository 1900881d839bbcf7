/*
 * Checks that PlayControlImpl reports the playing time of a connected Speaker through its
 * listener. After the speaker starts a track and onStart is called, onTimeChange keeps arriving
 * with the track length in milliseconds as the total, and after onPause no more reports arrive.
 * The Bluetooth layer and both singletons are reset first so that state from another test cannot
 * carry over.
 */
package com.jieli.bjbsstorybox.playcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jieli.bjbsstorybox.bluetooth.BluetoothClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import speaker.Host;
import speaker.Speaker;

@RunWith(RobolectricTestRunner.class)
public class PlayControlImplTest {

    @Test
    public void timeFollowsTheSpeakerBetweenStartAndPause() {
        Host.grantBluetoothPermissions();
        Host.resetProtocolLayer();
        Host.resetSingletons("com.jieli.bjbsstorybox.bluetooth.BluetoothClient",
                "com.jieli.bjbsstorybox.playcontroller.PlayControlImpl");
        Speaker speaker = new Speaker().turnOn();
        BluetoothClient.getInstance().connectToDevice(speaker.getDevice());
        assertTrue(Host.runUntil(() -> BluetoothClient.getInstance().isConnected(), 10000));
        // Each entry is {current, total} in milliseconds. A copy-on-write list lets the listener
        // add entries while the polling checks read the list.
        List<int[]> times = new CopyOnWriteArrayList<>();
        PlayControlImpl control = PlayControlImpl.getInstance();
        control.registerPlayControlListener(new PlayControlCallback() {
            @Override
            public void onTimeChange(int current, int total) {
                times.add(new int[]{current, total});
            }
        });
        assertEquals(1, control.getMode());

        speaker.playTrack(0);
        // Starting a track on the speaker must bring at least one time report before onStart is
        // called.
        assertTrue(Host.runUntil(() -> !times.isEmpty(), 5000));
        control.onStart();
        Host.run(2000);
        int[] last = times.get(times.size() - 1);
        assertEquals(speaker.getTrack().lengthSec * 1000, last[1]);
        // Two seconds of host time after onStart should put current near 2000 ms, so a range
        // around that value is accepted.
        assertTrue("current " + last[0], last[0] >= 1500 && last[0] <= 2100);

        control.onPause();
        int count = times.size();
        Host.run(2000);
        // An unchanged size after two more seconds shows that onPause stopped the reports.
        assertEquals(count, times.size());
    }
}
