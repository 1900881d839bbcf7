package com.jieli.bluetooth.constant;

import java.util.Arrays;
import java.util.List;

/**
 * The custom ops the device may send on opcode 240: 1 custom data, 2 private data, 3 switch
 * channel, 4 SPP connected, 5 low power, 8 cancel pair.
 */
public class PrivateCommand {

    public static List<Integer> getPrivateCommandList() {
        // Ops 6 and 7 are absent. A new op the device sends must be listed here.
        return Arrays.asList(1, 2, 3, 4, 5, 8);
    }
}
