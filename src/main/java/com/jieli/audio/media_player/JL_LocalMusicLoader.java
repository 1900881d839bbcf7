/*
 * Reads music rows from MediaStore into a cached list and hands out copies of it. When the
 * external audio table changes, it drops the cache, reloads, and pushes the fresh list to each
 * observer. The content observer is registered with the first observer added. release unregisters
 * it and also clears the observers and the cache.
 */
package com.jieli.audio.media_player;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the phone's music from MediaStore (tracks with local = 0 and the file path as url), keeps
 * the list until clean(), and tells the registered observers the reloaded list when MediaStore
 * changes.
 */
public class JL_LocalMusicLoader {

    private final ContentResolver resolver;
    /**
     * Copy-on-write, so onChange can iterate over the observers while others are added or removed.
     */
    private final List<MusicObserver> observers = new CopyOnWriteArrayList<>();
    private List<Music> cache;
    private boolean watching;

    /**
     * The main-looper handler makes onChange, and with it the reload query and the observer calls,
     * run on the main thread.
     */
    private final ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // The cache must be cleared first, or loadAll would return the stale list.
            clean();
            List<Music> list = loadAll();
            for (MusicObserver observer : observers) {
                observer.onChange(list);
            }
        }
    };

    public JL_LocalMusicLoader(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public void registerMusicObserver(MusicObserver observer) {
        if (observer == null || observers.contains(observer)) return;
        observers.add(observer);
        if (!watching) {
            resolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
            watching = true;
        }
    }

    public void unregisterMusicObserver(MusicObserver observer) {
        observers.remove(observer);
    }

    public synchronized List<Music> loadAll() {
        // Returns a copy, so changes made by a caller never reach the cache.
        if (cache != null) return new ArrayList<>(cache);
        List<Music> list = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA};
        try (Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE)) {
            while (cursor != null && cursor.moveToNext()) {
                // Columns are read by their position in the projection: id, title, artist, data
                // path. local is 0 and auth is null for every phone track.
                list.add(new Music(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), 0, null));
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        cache = list;
        return new ArrayList<>(list);
    }

    public synchronized void clean() {
        cache = null;
    }

    public void release() {
        observers.clear();
        if (watching) {
            resolver.unregisterContentObserver(contentObserver);
            watching = false;
        }
        clean();
    }
}
