/* Stand-in for the speaker file-browse library (com.jieli.filebrowse), which cannot be had. */
package com.jieli.filebrowse.interfaces;

import com.jieli.filebrowse.bean.SDCardBean;

import java.util.List;

/**
 * What the protocol layer tells the library: the link's state, browse data (data sub-op 12), the
 * end of a listing (reason 1: the folder's end was reached), a failed read, and the storages.
 */
public interface FileBrowseCallback {
    void onBluetoothConnectionChange(int status);

    void onFileDataReceive(byte[] data);

    void onFileReadStop(boolean isEnd);

    void OnFlayCallback(boolean needConfirm);

    void onFileReadFailed(int reason);

    void onSdCardChange(List<SDCardBean> list);
}
