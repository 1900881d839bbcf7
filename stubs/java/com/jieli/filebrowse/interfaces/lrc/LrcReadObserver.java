/* Stand-in for the speaker file-browse library (com.jieli.filebrowse), which cannot be had. */
package com.jieli.filebrowse.interfaces.lrc;

/**
 * A lyric read's events for the app; onLrcReadStop hands on the lyric file's path.
 */
public interface LrcReadObserver {
    void onLrcReadStart();

    void onLrcReadStop(String path);

    void onLrcReadFailed(int code);
}
