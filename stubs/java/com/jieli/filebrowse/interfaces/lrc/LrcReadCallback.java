/* Stand-in for the speaker file-browse library (com.jieli.filebrowse), which cannot be had. */
package com.jieli.filebrowse.interfaces.lrc;

/**
 * What the protocol layer tells the library of a lyric read: the data (data sub-op 15) and failures.
 */
public interface LrcReadCallback {
    void onLrcDataReceive(byte[] data);

    void onLrcReadFailed(int code);
}
