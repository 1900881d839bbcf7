/*
 * Drives the app's media player under Robolectric through the service manager that owns it. Before
 * each test a list of three tracks is written to disk. Tests cover transport controls while a
 * simulated speaker connects and drops, wrap-around of manual next and previous, what the end of a
 * track does in each play mode, and audio focus loss and gain. Another test plays a remote
 * playlist from a local HTTP server. Every state check comes after a Host.run or Host.runUntil
 * wait, never straight after a call.
 */
package com.jieli.audio.media_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.jieli.bjbsstorybox.bluetooth.BluetoothClient;
import com.jieli.bjbsstorybox.utils.JL_MediaPlayerServiceManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import examples.AudioFiles;
import speaker.Host;
import speaker.Speaker;

@RunWith(RobolectricTestRunner.class)
public class JL_MediaPlayerTest {
    private JL_MediaPlayer player;
    private ShadowAudioManager audio;

    @Before
    public void setUp() throws Exception {
        Host.resetSingletons(JL_MediaPlayer.class.getName());
        Application app = RuntimeEnvironment.getApplication();
        JL_MediaPlayerServiceManager.getInstance().init(app);
        player = JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer();
        // The shadow records focus requests and abandons, so tests can read the listener the
        // player registered.
        audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        File dir = new File(app.getFilesDir(), "music");
        // Three tracks at indexes 0 to 2; later tests rely on index 2 being the last.
        player.setData(Arrays.asList(AudioFiles.write(dir, 1, "a", 1), AudioFiles.write(dir, 2, "b", 2),
                AudioFiles.write(dir, 3, "c", 1)));
    }

    private void playing(int index) {
        // Checks only after Host.run, because play and step calls are checked for their effect
        // later, not when they return.
        Host.run(200);
        assertTrue(player.isPlaying());
        assertEquals(index, player.getCurrentMusicIndex());
    }

    @Test
    public void playsStepsAndPausesWithFocusWhenTheSpeakerDisconnects() {
        Host.grantBluetoothPermissions();
        Host.resetProtocolLayer();
        Speaker speaker = new Speaker().turnOn();
        BluetoothClient client = BluetoothClient.getInstance();
        client.connectToDevice(speaker.getDevice());
        // The speaker is turned on and connected before playback, so that turning it off later has
        // a connection to drop. The test waits up to 10000 for the client to report it.
        assertTrue(Host.runUntil(client::isConnected, 10000));

        player.play(0);
        playing(0);
        // Starting playback must have requested audio focus.
        assertNotNull(audio.getLastAudioFocusRequest());
        player.pause();
        Host.run(200);
        assertFalse(player.isPlaying());
        player.play();
        playing(0);
        // Next from 0 gives 1, and previous returns to 0.
        player.playNext();
        playing(1);
        player.playPrev();
        playing(0);
        speaker.turnOff();
        // Turning the speaker off must stop playback within the wait.
        assertTrue(Host.runUntil(() -> !player.isPlaying(), 10000));
        // Focus is abandoned with the same listener that requested it, so the player gives back
        // the focus it took.
        assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void nextAndPreviousByHandWrapAroundTheListEvenInSequenceMode() {
        // Play mode does not limit stepping by hand: next from the last index 2 wraps to 0, and
        // previous from 0 wraps to 2.
        player.setPlayMode(JL_PlayMode.SEQUENCE);
        player.play(2);
        player.playNext();
        playing(0);
        player.playPrev();
        playing(2);
    }

    @Test
    public void aTrackEndFollowsThePlayMode() {
        player.setPlayMode(JL_PlayMode.ONE_LOOP);
        player.play(0);
        // Each 1200 wait is meant to carry a track past its end. With ONE_LOOP, track 0 plays
        // again.
        Host.run(1200);
        playing(0);
        player.setPlayMode(JL_PlayMode.ALL_LOOP);
        player.play(2);
        Host.run(1200);
        // ALL_LOOP moves from the last index 2 back to 0.
        playing(0);
        player.setPlayMode(JL_PlayMode.SEQUENCE);
        player.play(2);
        Host.run(1200);
        assertFalse(player.isPlaying());
        // SEQUENCE stops at the end of the list and keeps index 2 current.
        assertEquals(2, player.getCurrentMusicIndex());
        player.setPlayMode(JL_PlayMode.NONE);
        player.play(0);
        Host.run(1200);
        // With NONE, playback stops once the track ends.
        assertFalse(player.isPlaying());
    }

    @Test
    public void aPassingFocusLossPausesAndRegainingFocusResumes() {
        player.play(0);
        playing(0);
        // Takes the listener from the player's own focus request and calls it the way the system
        // would.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.run(100);
        assertFalse(player.isPlaying());
        // Regaining focus alone must resume the same track, without a play call.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        playing(0);
    }

    @Test
    public void aStreamPlaysFromAStaticServerAndALocalTrackAfterItAdvancesTheList() throws Exception {
        // a static file server: GET only, as a plain file or CDN host answers
        byte[] playlist = "#EXTM3U\n#EXTINF:1,\nseg0.mp3\n#EXTINF:1,\nseg1.mp3\n".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port; it is read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/story.m3u8", exchange -> {
            boolean get = "GET".equals(exchange.getRequestMethod());
            // Any method other than GET gets 405 and no body (length -1), so the player must fetch
            // the playlist with a plain GET.
            exchange.sendResponseHeaders(get ? 200 : 405, get ? playlist.length : -1);
            if (get) exchange.getResponseBody().write(playlist);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            for (String segment : new String[]{"seg0.mp3", "seg1.mp3"}) {
                // Robolectric's player only prepares sources it knows. Each segment URL is
                // registered with a 1000 ms duration and a 50 ms preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + segment), new ShadowMediaPlayer.MediaInfo(1000, 50));
            }
            player.play(new Music(9, "story", "radio", base + "story.m3u8", 1, null));
            // Joins every thread whose class is nested in JL_MediaPlayer, so the background work
            // the player started has finished before the checks.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getEnclosingClass() == JL_MediaPlayer.class) thread.join();
            }
            Host.run(200);
            assertTrue(player.isPlaying());
            assertEquals("story", player.getCurrentMusicName());
        } finally {
            // Stops the server with no delay, even if a check fails.
            server.stop(0);
        }
        // After the stream, playing local index 0 to its end must move on to index 1, so the list
        // position is not disturbed by the stream.
        player.play(0);
        Host.run(1200);
        playing(1);
    }
}
