/* Example runner, not a test: mvn -B -q test -Dtest=PlayerExample -Dsurefire.failIfNoSpecifiedTests=false */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_PlayMode;
import com.jieli.audio.media_player.Music;
import com.jieli.bjbsstorybox.bluetooth.BluetoothClient;
import com.jieli.bjbsstorybox.utils.JL_MediaPlayerServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import speaker.Host;
import speaker.Speaker;

/**
 * Plays a list of generated audio files on the app's local player (JL_MediaPlayerServiceManager's
 * JL_MediaPlayer) and steps through it by hand; switches the connected speaker off, on which
 * BluetoothClient's listener pauses the player and gives up audio focus; then plays on through the
 * play modes (a track's end gives up focus too, and the next track asks for it again).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    private JL_MediaPlayer player;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.grantBluetoothPermissions();
        Speaker speaker = new Speaker().turnOn();
        BluetoothClient client = BluetoothClient.getInstance();
        client.connectToDevice(speaker.getDevice());
        Host.runUntil(client::isConnected, 10000);
        System.out.println("speaker connected: " + client.isConnected());

        JL_MediaPlayerServiceManager.getInstance().init(app);
        player = JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer();
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        File dir = new File(app.getFilesDir(), "music");
        List<Music> list = Arrays.asList(AudioFiles.write(dir, 1, "morning", 2), AudioFiles.write(dir, 2, "river", 3),
                AudioFiles.write(dir, 3, "lullaby", 2));
        player.setData(list);

        player.play(0);
        show("play(0)", 500);
        System.out.println("  audio focus requested: " + (audio.getLastAudioFocusRequest() != null));
        player.pause();
        show("pause()", 500);
        player.play();
        show("play()", 500);
        player.playNext();
        show("playNext()", 500);
        player.playPrev();
        show("playPrev()", 500);

        speaker.turnOff();
        Host.runUntil(() -> !player.isPlaying(), 10000);
        show("speaker switched off", 0);
        System.out.println("  audio focus given up: " + (audio.getLastAbandonedAudioFocusListener() != null));

        player.play();
        show("play() (local playback needs no speaker)", 500);
        player.setPlayMode(JL_PlayMode.ALL_LOOP);
        show("ALL_LOOP, first track ends", 2000);
        player.setPlayMode(JL_PlayMode.ONE_LOOP);
        show("ONE_LOOP, track ends", 3000);
        player.play(2);
        player.setPlayMode(JL_PlayMode.SEQUENCE);
        show("SEQUENCE, last track ends", 2500);
        player.play(2);
        player.setPlayMode(JL_PlayMode.ALL_LOOP);
        show("ALL_LOOP, last track ends", 2500);
    }

    private void show(String step, long ms) {
        Host.run(ms);
        System.out.println(step + " -> " + (player.isPlaying() ? "playing " : "paused ") + player.getCurrentMusicName()
                + " (" + player.getCurrentMusicIndex() + ") " + player.getCurrentPosition() + "/" + player.getDuration()
                + " ms, mode " + player.getCurrentPlayMode());
    }
}
