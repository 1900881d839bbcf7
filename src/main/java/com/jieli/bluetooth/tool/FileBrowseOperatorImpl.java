/*
 * Sends a path request from the file-browse library to the device. For browse requests only, it
 * turns a non-zero reply status or a command error into onFileReadFailed on the configured
 * file-browse callback. The manager is fetched from the main context on each call, and success is
 * not signalled here because the listing arrives separately.
 */
package com.jieli.bluetooth.tool;

import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.impl.JL_BluetoothManager;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.utils.CommandBuilder;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.filebrowse.bean.PathData;
import com.jieli.filebrowse.interfaces.FileBrowseOperator;

/**
 * The file-browse library's browse and play requests, sent over the protocol layer. The listing
 * itself comes back as data packets (sub-op 12) and StopFileBrowseCmd; a refused or unanswered
 * request is a failed read.
 */
public class FileBrowseOperatorImpl implements FileBrowseOperator {
    /**
     * Passed to sendCommandAsync as the wait, in milliseconds, for the device's reply.
     */
    private static final int TIMEOUT_MS = 3000;

    @Override
    public void sendPathDataCmd(PathData pathData) {
        final JL_BluetoothManager manager = JL_BluetoothManager.getInstance(CommonUtil.getMainContext());
        manager.sendCommandAsync(CommandBuilder.buildSendPathDataCmd(pathData), TIMEOUT_MS, new CommandCallback() {
            @Override
            public void onCommandResponse(CommandBase command) {
                // Status 0 means accepted; failures of play-type requests are ignored.
                if (command.getStatus() != 0 && pathData.getType() == PathData.TYPE_BROWSE) failed(manager, command.getStatus());
            }

            @Override
            public void onErrCode(BaseError error) {
                if (pathData.getType() == PathData.TYPE_BROWSE) failed(manager, error.getCode());
            }
        });
    }

    private static void failed(JL_BluetoothManager manager, int reason) {
        BluetoothOption option = manager.getBluetoothOption();
        // Without a BluetoothOption the failure is dropped.
        if (option != null) option.getFileBrowse().onFileReadFailed(reason);
    }
}
