/* Stand-in for the speaker file-browse library (com.jieli.filebrowse), which cannot be had. */
package com.jieli.filebrowse.interfaces.lrc;

/**
 * The library's way to the speaker: asks for the lyrics of the track at cluster.
 */
public interface LrcReadOperator {
    void startLrcRead(int devHandler, int cluster);
}
