/* Stand-in for the speaker file-browse library (com.jieli.filebrowse), which cannot be had. */
package com.jieli.filebrowse.interfaces.lrc;

import java.io.File;
import java.io.IOException;

/**
 * Turns the lyric bytes the speaker sent into the lyric file target.
 */
public interface LrcDecoder {
    void decode(byte[] data, File target) throws IOException;
}
