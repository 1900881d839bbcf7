/* Stand-in for the speaker file-browse library (com.jieli.filebrowse), which cannot be had. */
package com.jieli.filebrowse.interfaces;

import com.jieli.filebrowse.bean.PathData;

/**
 * The library's way to the speaker: sends a browse or play request.
 */
public interface FileBrowseOperator {
    void sendPathDataCmd(PathData pathData);
}
