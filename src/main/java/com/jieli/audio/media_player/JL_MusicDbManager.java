/*
 * SQLite store with two tables of the same shape, history and favourites, each keyed by url. Every
 * insert stamps the current time and replaces any row with the same url, so inserting a track
 * again puts it first in the newest-first reads. Reads turn rows back into Music objects. Lookups
 * and deletes go by url, or by time for history.
 */
package com.jieli.audio.media_player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Play history and favourites. A track is one row per table, keyed by its url; playing it again
 * moves it to the top of the history.
 */
public class JL_MusicDbManager extends SQLiteOpenHelper {

    private static final String HISTORY = "history";
    private static final String COLLECT = "collect";

    public JL_MusicDbManager(Context context) {
        super(context, "jl_music.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : new String[]{HISTORY, COLLECT}) {
            // Both tables share one schema. The url PRIMARY KEY gives the uniqueness that
            // CONFLICT_REPLACE in insert depends on.
            db.execSQL("CREATE TABLE " + table + " (url TEXT PRIMARY KEY, id INTEGER, title TEXT, artist TEXT,"
                    + " local INTEGER, auth TEXT, time INTEGER)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void insert(String table, Music music) {
        ContentValues values = new ContentValues();
        values.put("url", music.getUrl());
        values.put("id", music.getId());
        values.put("title", music.getTitle());
        values.put("artist", music.getArtist());
        values.put("local", music.getLocal());
        values.put("auth", music.getAuth());
        // Milliseconds since the epoch; find sorts on it, and deleteHistoryMusicByTime compares
        // against it.
        values.put("time", System.currentTimeMillis());
        // On a url clash the old row is removed and the new one inserted, so title, artist, auth
        // and time are all overwritten.
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private List<Music> find(String table, int limit) {
        List<Music> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(table, new String[]{"id", "title", "artist", "url", "local", "auth"},
                null, null, null, null, "time DESC", limit > 0 ? String.valueOf(limit) : null)) {
            while (cursor.moveToNext()) {
                // Indexes follow the projection order id, title, artist, url, local, auth, which
                // is also the order of the Music constructor's parameters.
                list.add(new Music(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getInt(4), cursor.getString(5)));
            }
        }
        return list;
    }

    public void insertHistoryMusic(Music music) {
        insert(HISTORY, music);
    }

    public void insertCollectMusic(Music music) {
        insert(COLLECT, music);
    }

    public boolean isCollected(Music music) {
        // Matches on url alone; the Music object's other fields play no part.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), COLLECT, "url = ?", new String[]{music.getUrl()}) > 0;
    }

    public void deleteCollectedMusic(Music music) {
        getWritableDatabase().delete(COLLECT, "url = ?", new String[]{music.getUrl()});
    }

    /**
     * Deletes the history played before the given date.
     */
    public void deleteHistoryMusicByTime(Date endDate) {
        // Strictly less than: a row stamped exactly at endDate's millisecond is kept.
        getWritableDatabase().delete(HISTORY, "time < ?", new String[]{String.valueOf(endDate.getTime())});
    }

    public List<Music> findHistoryMusic(int limit) {
        return find(HISTORY, limit);
    }

    public List<Music> findCollectedMusic(int limit) {
        return find(COLLECT, limit);
    }

    public int getHistoryCount() {
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), HISTORY);
    }

    public int getCollectCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), COLLECT);
    }
}
