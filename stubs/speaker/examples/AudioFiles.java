/* The host's part for the local player: audio files to play, known to Robolectric's MediaPlayer (which decodes nothing). */
package examples;

import com.jieli.audio.media_player.Music;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes short WAV files (8 kHz, 8-bit mono tones) and registers each path with ShadowMediaPlayer
 * under the file's own duration, so that preparing and playing it runs on the looper's clock.
 */
public class AudioFiles {
    private static final int RATE = 8000;

    /** a local track (local = 0, its path as url) of the given length in seconds */
    public static Music write(File dir, long id, String title, int seconds) throws IOException {
        dir.mkdirs();
        File file = new File(dir, title + ".wav");
        int samples = RATE * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * (220 * id) * i / RATE)));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(samples * 1000 / RATE, 50));
        return new Music(id, title, "example", file.getPath(), 0, null);
    }
}
