package com.jieli.bluetooth.constant;

import java.util.Arrays;
import java.util.List;

/**
 * Protocol opcodes. Those the first code fixes: 1 data, 3 target info, 4/5/210 voice, 9 attribute
 * push, 11 communication way, 13 stop browse, 16 stop lyrics, 209 MTU, 226 inquire update,
 * 227 start update, 229 exit update, 231 reboot, 240 private, 255 the app's own. The rest are this
 * project's own choice, below.
 */
public class Command {
    /**
     * These values must not collide with the fixed opcodes listed above.
     */
    public static final int CMD_GET_SYS_INFO = 7;
    public static final int CMD_SET_SYS_INFO = 8;
    public static final int CMD_START_FILE_BROWSE = 12;
    public static final int CMD_FUNCTION = 14;
    public static final int CMD_START_LRC_GET = 15;
    public static final int CMD_CLASSIC_WAKE_UP = 17;
    public static final int CMD_DISCONNECT_CLASSIC = 18;

    /**
     * The opcodes the device may send as commands; any other gets a status-2 reply.
     */
    public static List<Integer> getValidCommandList() {
        // These are the device-sent opcodes. A new one must be added here, or the device gets a
        // status-2 reply.
        return Arrays.asList(4, 5, 9, 13, 16, 210, 229, 255);
    }
}
