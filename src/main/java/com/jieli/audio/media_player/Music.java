package com.jieli.audio.media_player;

/**
 * One track: id, title, artist, url (a file path for local tracks), where it comes from (0 local
 * file, 2 Bluetooth, other remote), the HTTP Authorization value for remote ones, and list flags.
 */
public class Music {
    private final long id;
    private final String title;
    private final String artist;
    private final String url;
    /**
     * 0 is a local file, 2 is Bluetooth, any other value is remote; the database stores the value
     * as it is.
     */
    private final int local;
    /**
     * Null for local tracks loaded from MediaStore.
     */
    private final String auth;
    /**
     * selected and collect are the only mutable fields. The database insert does not save them.
     */
    private boolean selected;
    private boolean collect;

    public Music(long id, String title, String artist, String url, int local, String auth) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.url = url;
        this.local = local;
        this.auth = auth;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getUrl() {
        return url;
    }

    public int getLocal() {
        return local;
    }

    public String getAuth() {
        return auth;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setCollect(boolean collect) {
        this.collect = collect;
    }

    @Override
    public String toString() {
        // auth is left out of the text.
        return "Music{id=" + id + ", title='" + title + "', artist='" + artist + "', url='" + url + "', local=" + local
                + ", selected=" + selected + ", collect=" + collect + '}';
    }
}
