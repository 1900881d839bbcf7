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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import java.io.File;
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
        audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        File dir = new File(app.getFilesDir(), "music");
        player.setData(Arrays.asList(AudioFiles.write(dir, 1, "a", 1), AudioFiles.write(dir, 2, "b", 2),
                AudioFiles.write(dir, 3, "c", 1)));
    }

    private void playing(int index) {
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
        assertTrue(Host.runUntil(client::isConnected, 10000));

        player.play(0);
        playing(0);
        assertNotNull(audio.getLastAudioFocusRequest());
        player.pause();
        Host.run(200);
        assertFalse(player.isPlaying());
        player.play();
        playing(0);
        player.playNext();
        playing(1);
        player.playPrev();
        playing(0);
        speaker.turnOff();
        assertTrue(Host.runUntil(() -> !player.isPlaying(), 10000));
        assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void nextAndPreviousByHandWrapAroundTheListEvenInSequenceMode() {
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
        Host.run(1200);
        playing(0);
        player.setPlayMode(JL_PlayMode.ALL_LOOP);
        player.play(2);
        Host.run(1200);
        playing(0);
        player.setPlayMode(JL_PlayMode.SEQUENCE);
        player.play(2);
        Host.run(1200);
        assertFalse(player.isPlaying());
        assertEquals(2, player.getCurrentMusicIndex());
        player.setPlayMode(JL_PlayMode.NONE);
        player.play(0);
        Host.run(1200);
        assertFalse(player.isPlaying());
    }

    @Test
    public void aPassingFocusLossPausesAndRegainingFocusResumes() {
        player.play(0);
        playing(0);
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.run(100);
        assertFalse(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        playing(0);
    }
}
