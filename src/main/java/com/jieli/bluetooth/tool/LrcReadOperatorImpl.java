/*
 * Asks the device for the lyrics of one track by storage handle and cluster. It reports a non-zero
 * reply status or a command error to onLrcReadFailed on the configured lyric callback. Unlike the
 * file-browse operator, every failure is reported, and success is silent because the lyric data
 * arrives through later packets.
 */
package com.jieli.bluetooth.tool;

import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.impl.JL_BluetoothManager;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.utils.CommandBuilder;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.filebrowse.interfaces.lrc.LrcReadOperator;

/**
 * The file-browse library's lyric requests, sent over the protocol layer. The lyrics come back as
 * data packets (sub-op 15) and StopLrcGetCmd; a refused or unanswered request is a failed read.
 */
public class LrcReadOperatorImpl implements LrcReadOperator {
    private static final int TIMEOUT_MS = 3000;

    @Override
    public void startLrcRead(int devHandler, int cluster) {
        final JL_BluetoothManager manager = JL_BluetoothManager.getInstance(CommonUtil.getMainContext());
        manager.sendCommandAsync(CommandBuilder.buildStartLrcGetCmd(devHandler, cluster), TIMEOUT_MS, new CommandCallback() {
            @Override
            public void onCommandResponse(CommandBase command) {
                // Any non-zero status becomes the failure code; status 0 reports nothing.
                if (command.getStatus() != 0) failed(manager, command.getStatus());
            }

            @Override
            public void onErrCode(BaseError error) {
                // The error's own code is reported, so error codes and reply statuses reach the
                // same callback.
                failed(manager, error.getCode());
            }
        });
    }

    private static void failed(JL_BluetoothManager manager, int code) {
        BluetoothOption option = manager.getBluetoothOption();
        // Dropped when no BluetoothOption is set.
        if (option != null) option.getOnLrcCallback().onLrcReadFailed(code);
    }
}
