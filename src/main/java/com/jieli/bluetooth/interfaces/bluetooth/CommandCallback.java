package com.jieli.bluetooth.interfaces.bluetooth;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;

/**
 * The outcome of one sent command: its reply (status 3 when none came in time), or an error.
 */
public interface CommandCallback {
    /**
     * Timeouts come here too, as the command with status 3, on the main thread.
     */
    void onCommandResponse(CommandBase command);

    void onErrCode(BaseError error);
}
