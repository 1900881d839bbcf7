package com.jieli.bjbsstorybox.playcontroller;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.jieli.bjbsstorybox.bluetooth.BluetoothClient;
import com.jieli.bjbsstorybox.bluetooth.BluetoothEventCallbackImpl;
import com.jieli.bjbsstorybox.bluetooth.bean.MusicStatusInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the speaker's playback: the mode comes from the device function (1 music, 3 AUX), the
 * time from its music status. Each status is passed on to the listeners at once; between onStart
 * and onPause a ticker also passes on the time the device has reached since, while it plays.
 */
public class PlayControlImpl {

    /**
     * Ticker period: while playing, listeners get the time twice a second.
     */
    private static final int TICK_MS = 500;

    /**
     * volatile, so the double-checked getInstance never hands out a half-built instance.
     */
    private static volatile PlayControlImpl instance;

    private final List<PlayControlCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private int mode;
    private boolean playing;
    private int currentTime;
    private int totalTime;
    /**
     * elapsedRealtime of the last status report, the base the current time is extrapolated from.
     */
    private long statusAt;
    private boolean started;

    private final BluetoothEventCallbackImpl eventCallback = new BluetoothEventCallbackImpl() {
        @Override
        public void onMusicStatusChange(MusicStatusInfo info) {
            playing = info.isPlay();
            currentTime = info.getCurrentTime();
            totalTime = info.getTotalTime();
            statusAt = SystemClock.elapsedRealtime();
            notifyTime();
        }

        @Override
        public void onDeviceFunChange(byte function) {
            // Only music (1) and AUX (3) are followed; any other function counts as not playing.
            if (function == 1 || function == 3) {
                updateMode(function);
                refresh();
            } else {
                playing = false;
            }
        }

        @Override
        public void onConnection(android.bluetooth.BluetoothDevice device, int status) {
            // On status 0 the time stops advancing.
            if (status == 0) playing = false;
        }
    };

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // A tick that runs after onPause stops here and posts no further ticks.
            if (!started) return;
            if (playing) notifyTime();
            handler.postDelayed(this, TICK_MS);
        }
    };

    private PlayControlImpl() {
        BluetoothClient.getInstance().registerEventListener(eventCallback);
    }

    public static PlayControlImpl getInstance() {
        if (instance == null) {
            synchronized (PlayControlImpl.class) {
                if (instance == null) {
                    instance = new PlayControlImpl();
                }
            }
        }
        return instance;
    }

    public void updateMode(byte mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Asks the device for the state of the current mode; the answers arrive as status events.
     */
    public void refresh() {
        if (mode == 1) {
            BluetoothClient.getInstance().getDeviceMucicInfo(null);
        } else if (mode == 3) {
            BluetoothClient.getInstance().getAuxStatusInfo(null);
        }
    }

    public void onStart() {
        // Guards against posting a second ticker, which would double the update rate.
        if (started) return;
        started = true;
        handler.post(ticker);
    }

    public void onPause() {
        started = false;
        handler.removeCallbacks(ticker);
    }

    public void registerPlayControlListener(PlayControlCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void unregisterPlayControlListener(PlayControlCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * The device's position now: the last reported one plus the time since, while playing, never
     * past the track's end.
     */
    private int currentTime() {
        if (!playing) return currentTime;
        // For example, a report of 30000 ms received 1500 ms ago gives 31500.
        long now = currentTime + SystemClock.elapsedRealtime() - statusAt;
        // A total of 0 or less means unknown, and no cap is applied.
        return totalTime > 0 ? (int) Math.min(now, totalTime) : (int) now;
    }

    private void notifyTime() {
        int current = currentTime();
        // The time is read now; the listeners are called later on the main thread.
        handler.post(() -> {
            for (PlayControlCallback callback : callbacks) {
                callback.onTimeChange(current, totalTime);
            }
        });
    }
}
