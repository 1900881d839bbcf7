package com.jieli.bluetooth.tool;

import com.jieli.bluetooth.bean.base.CommandBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each sent command by (opcode, sequence number), so a reply turns back into the same typed
 * command object.
 */
public class CommandHelper {
    private static volatile CommandHelper instance;
    private final Map<Integer, CommandBase> commands = new HashMap<>();

    public static CommandHelper getInstance() {
        if (instance == null) {
            synchronized (CommandHelper.class) {
                if (instance == null) instance = new CommandHelper();
            }
        }
        return instance;
    }

    /**
     * A command already kept under the same key is replaced.
     */
    public synchronized void putCommandBase(CommandBase command) {
        commands.put(key(command.getId(), command.getOpCodeSn()), command);
    }

    public synchronized CommandBase getCommandBase(int opCode, int sn) {
        return commands.get(key(opCode, sn));
    }

    public synchronized CommandBase removeCommandBase(int opCode, int sn) {
        return commands.remove(key(opCode, sn));
    }

    /** a command's key, here and in DataHandler's waiting list */
    static int key(int opCode, int sn) {
        // Only the low byte of each counts: opcode 0x05, sn 0x1A gives 0x051A, and sn 0x11A gives
        // the same key.
        return ((opCode & 0xFF) << 8) | (sn & 0xFF);
    }
}
