/* Stand-in for the speaker file-browse library (com.jieli.filebrowse), which cannot be had. */
package com.jieli.filebrowse;

/**
 * Names of the speaker's storages by index.
 */
public class FileBrowseUtil {
    private static final String[] DEV_NAMES = {"USB", "SD0", "SD1", "FLASH", "LINEIN"};

    public static String getDevName(int index) {
        return index >= 0 && index < DEV_NAMES.length ? DEV_NAMES[index] : "DEV" + index;
    }
}
