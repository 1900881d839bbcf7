/*
 * Sending packs a packet into a frame. When a reply is expected, it registers a Pending timer
 * under the command's opcode/sequence key before writing the frame to the connected device.
 * Receiving feeds bytes through one shared frame buffer, passes the frames to the manager, and
 * resolves the Pending whose key matches each reply packet. pendingMap is touched both from the
 * caller's thread and from main-thread timeouts, so each access locks it. Only the path that
 * removes a Pending, whether reply, timeout or release, acts on it.
 */
package com.jieli.bluetooth.tool;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.DataInfo;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.BasePacket;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothManager;
import com.jieli.bluetooth.utils.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The manager's I/O: sends packets as frames and matches replies to their senders' callbacks.
 * A command that wants a reply waits for it until its timeout passes; then its callback gets the
 * command with status 3 (timeout). Received bytes are gathered into whole frames, handed to the
 * manager, and their replies resolve the waiting callbacks on the main thread.
 */
public class DataHandler {
    public static final int STATUS_TIMEOUT = 3;
    /**
     * Applied when DataInfo gives a timeout of zero or less.
     */
    private static final int DEFAULT_TIMEOUT_MS = 3000;
    private static volatile DataHandler instance;
    private final IBluetoothManager manager;
    /**
     * Carries bytes across addRecvData calls until frames complete; release empties it.
     */
    private final ParseHelper.FrameBuffer frameBuffer = new ParseHelper.FrameBuffer();
    /**
     * Commands awaiting a reply, keyed by CommandHelper.key and guarded by the map's own monitor.
     */
    private final Map<Integer, Pending> pendingMap = new HashMap<>();

    private DataHandler(IBluetoothManager manager) {
        this.manager = manager;
    }

    /**
     * A call with a different manager builds a new instance, with an empty buffer and no waiting
     * commands. The unlocked first check relies on the volatile field.
     */
    public static DataHandler getInstance(IBluetoothManager manager) {
        if (instance == null || instance.manager != manager) {
            synchronized (DataHandler.class) {
                if (instance == null || instance.manager != manager) instance = new DataHandler(manager);
            }
        }
        return instance;
    }

    public void addSendData(DataInfo dataInfo) {
        BasePacket packet = dataInfo.getBasePacket();
        CommandCallback callback = dataInfo.getCallback();
        byte[] frame = ParseHelper.packSendBasePacket(packet);
        // With no frame, nothing is sent or registered, and the callback gets code 3, sub-code
        // 4097.
        if (frame == null) {
            if (callback != null) callback.onErrCode(error(packet, 4097, "packet too large"));
            return;
        }
        // Only a command (type 1) that has a callback and asks for a response (hasResponse 1)
        // waits. A command with hasResponse 0 is reported right after a successful send.
        boolean waitReply = callback != null && packet.getType() == 1 && packet.getHasResponse() == 1;
        // The key keeps only the low bytes: opcode 0x0B with sn 0x105 gives 0x0B05, so sequence
        // numbers 256 apart share a key.
        int key = CommandHelper.key(packet.getOpCode(), packet.getOpCodeSn());
        if (waitReply) {
            Pending pending = new Pending(key, packet, callback);
            // The entry is registered before the write, so a reply arriving at once can find it. A
            // later command with the same key replaces it, and the replaced Pending's run then
            // returns without a callback.
            synchronized (pendingMap) {
                pendingMap.put(key, pending);
            }
            int timeout = dataInfo.getTimeoutMs() > 0 ? dataInfo.getTimeoutMs() : DEFAULT_TIMEOUT_MS;
            // The Pending itself is the delayed Runnable, so removeCallbacks(pending) stops
            // exactly this timeout.
            CommonUtil.getMainHandler().postDelayed(pending, timeout);
        }
        boolean sent = manager.sendDataToDevice(manager.getConnectedDevice(), frame);
        if (!sent) {
            // Removing the entry and its timer ensures no timeout follows the error.
            if (waitReply) cancel(key);
            if (callback != null) callback.onErrCode(error(packet, 12290, "send data failed"));
        } else if (callback != null && !waitReply) {
            // Success is reported with the stored sent command, removed from CommandHelper. If
            // none was stored, the callback is not called.
            final CommandBase command = CommandHelper.getInstance().removeCommandBase(packet.getOpCode(), packet.getOpCodeSn());
            if (command != null) {
                CommonUtil.getMainHandler().post(() -> callback.onCommandResponse(command));
            }
        }
    }

    /**
     * Whole frames reach the manager first; then each reply packet resolves its waiting command.
     */
    public void addRecvData(DataInfo dataInfo) {
        byte[] data = dataInfo.getRecvData();
        if (data == null) return;
        byte[] frames = frameBuffer.append(data);
        // When append yields no bytes, nothing is delivered this round.
        if (frames.length == 0) return;
        BluetoothDevice device = manager.getConnectedDevice();
        manager.receiveDataFromDevice(device, frames);
        List<BasePacket> packets = ParseHelper.findPacketData(frames);
        for (BasePacket packet : packets) {
            // Only type 0 packets are matched as replies; the others already went to the manager
            // above.
            if (packet.getType() != 0) continue;
            // cancel removes the entry and stops its timer, so a reply and its timeout can't both
            // fire. Replies with no waiting entry are skipped.
            Pending pending = cancel(CommandHelper.key(packet.getOpCode(), packet.getOpCodeSn()));
            if (pending == null) continue;
            // The callback gets the decoded reply; the stored sent command is only discarded.
            final CommandBase command = ParseHelper.cover2Command(packet);
            CommandHelper.getInstance().removeCommandBase(packet.getOpCode(), packet.getOpCodeSn());
            CommonUtil.getMainHandler().post(() -> pending.callback.onCommandResponse(command));
        }
    }

    /**
     * Drops the gathered bytes and the waiting commands (the link is gone).
     */
    public void release() {
        // Dropping partial bytes keeps them from joining the next link's data.
        frameBuffer.clear();
        List<Pending> list;
        // The entries are copied and cleared under the lock, and their timers removed outside it;
        // these callbacks are never called.
        synchronized (pendingMap) {
            list = new ArrayList<>(pendingMap.values());
            pendingMap.clear();
        }
        for (Pending pending : list) {
            CommonUtil.getMainHandler().removeCallbacks(pending);
            CommandHelper.getInstance().removeCommandBase(pending.packet.getOpCode(), pending.packet.getOpCodeSn());
        }
    }

    /**
     * Returns null when a reply, timeout or release removed the entry first.
     */
    private Pending cancel(int key) {
        Pending pending;
        synchronized (pendingMap) {
            pending = pendingMap.remove(key);
        }
        if (pending != null) CommonUtil.getMainHandler().removeCallbacks(pending);
        return pending;
    }

    /**
     * Errors from this class use code 3 plus a sub-code, tagged with the packet's opcode.
     */
    private static BaseError error(BasePacket packet, int subCode, String msg) {
        BaseError error = new BaseError(3, subCode, msg);
        error.setOpCode(packet.getOpCode());
        return error;
    }

    private class Pending implements Runnable {
        private final int key;
        private final BasePacket packet;
        private final CommandCallback callback;

        Pending(int key, BasePacket packet, CommandCallback callback) {
            this.key = key;
            this.packet = packet;
            this.callback = callback;
        }

        @Override
        public void run() {
            synchronized (pendingMap) {
                // Stops here if a reply, cancel or release removed this entry, or a newer command
                // took its key.
                if (pendingMap.get(key) != this) return;
                pendingMap.remove(key);
            }
            // The stored sent command is preferred so the caller gets its own object back.
            // Otherwise a bare CommandBase carrying the same opcode and sequence number is built.
            CommandBase command = CommandHelper.getInstance().removeCommandBase(packet.getOpCode(), packet.getOpCodeSn());
            if (command == null) {
                command = new CommandBase(packet.getOpCode(), "timeout");
                command.setOpCodeSn(packet.getOpCodeSn());
            }
            command.setStatus(STATUS_TIMEOUT);
            callback.onCommandResponse(command);
        }
    }
}
