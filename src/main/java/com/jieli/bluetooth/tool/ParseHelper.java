package com.jieli.bluetooth.tool;

import com.jieli.bluetooth.bean.base.BaseParameter;
import com.jieli.bluetooth.bean.base.BasePacket;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.base.CommandWithParam;
import com.jieli.bluetooth.bean.base.CommandWithParamAndResponse;
import com.jieli.bluetooth.bean.base.CommandWithResponse;
import com.jieli.bluetooth.bean.base.CommonResponse;
import com.jieli.bluetooth.bean.command.CustomCmd;
import com.jieli.bluetooth.bean.command.CustomCmdBase;
import com.jieli.bluetooth.bean.command.CustomCmdWithResponse;
import com.jieli.bluetooth.bean.command.DataCmd;
import com.jieli.bluetooth.bean.command.GetSysInfoCmd;
import com.jieli.bluetooth.bean.command.GetTargetInfoCmd;
import com.jieli.bluetooth.bean.command.InquireUpdateCmd;
import com.jieli.bluetooth.bean.command.SettingsMtuCmd;
import com.jieli.bluetooth.bean.command.StopFileBrowseCmd;
import com.jieli.bluetooth.bean.command.StopLrcGetCmd;
import com.jieli.bluetooth.bean.command.UpdateSysInfoCmd;
import com.jieli.bluetooth.bean.parameter.CustomCommonParam;
import com.jieli.bluetooth.bean.parameter.CustomParam;
import com.jieli.bluetooth.bean.parameter.DataParam;
import com.jieli.bluetooth.bean.parameter.StopFileBrowseParam;
import com.jieli.bluetooth.bean.parameter.UpdateSysInfoParam;
import com.jieli.bluetooth.bean.response.CustomCommonResponse;
import com.jieli.bluetooth.bean.response.InquireUpdateResponse;
import com.jieli.bluetooth.bean.response.SettingsMtuResponse;
import com.jieli.bluetooth.bean.response.SysInfoResponse;
import com.jieli.bluetooth.bean.response.TargetInfoResponse;
import com.jieli.bluetooth.utils.BluetoothUtil;
import com.jieli.bluetooth.utils.ParseDataUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The protocol's frames (this project's own layout):
 * <pre>
 * FE DC BA | flags | opCode | length (2, big-endian) | body (length bytes) | EF
 * flags: bit 7 set for a command, clear for a reply; bit 6 set when the sender wants a reply
 * command body: [sn][parameter...]        reply body: [status][sn][payload...]
 * </pre>
 * For opcode 1 (data) the first parameter byte is the sub-op (xmOpCode). A link may cut frames
 * anywhere and join them: a {@link FrameBuffer} gathers the bytes and gives back whole frames.
 */
public class ParseHelper {
    private static final byte[] HEAD = {(byte) 0xFE, (byte) 0xDC, (byte) 0xBA};
    private static final byte END = (byte) 0xEF;
    /** head, flags, opCode, length and end */
    private static final int OVERHEAD = 8;
    /**
     * Default 520: a 512-byte body plus the 8 bytes of overhead. Volatile so a value set on one
     * thread is seen by the sending thread.
     */
    private static volatile int maxCommunicationMtu = 512 + OVERHEAD;

    /**
     * The largest frame either side sends.
     */
    public static void setMaxCommunicationMtu(int mtu) {
        // Values of 8 or less are ignored, since they would leave no room for a body.
        if (mtu > OVERHEAD) maxCommunicationMtu = mtu;
    }

    public static String hexDataCovetToAddress(byte[] data) {
        return BluetoothUtil.hexDataCovetToAddress(data);
    }

    /**
     * Every whole frame in data, in order; bytes that start no frame are skipped, a cut-off frame at
     * the end is left out.
     */
    public static ArrayList<BasePacket> findPacketData(byte[] data) {
        ArrayList<BasePacket> packets = new ArrayList<>();
        // A null input yields an empty list, never null.
        if (data == null) return packets;
        eachFrame(data, (from, len) -> {
            // Each frame is copied so that parseFrame can index it from 0.
            BasePacket packet = parseFrame(Arrays.copyOfRange(data, from, from + len));
            // A frame too short to hold its sn (and status, for a reply) is dropped silently.
            if (packet != null) packets.add(packet);
        });
        return packets;
    }

    private interface FrameSink {
        void frame(int from, int len);
    }

    /**
     * Hands each whole frame in buf to sink, skipping bytes that start no frame; returns where the
     * unread rest (a cut-off frame) begins.
     */
    private static int eachFrame(byte[] buf, FrameSink sink) {
        int index = 0;
        while (index < buf.length) {
            int len = frameLength(buf, index);
            // Stop instead of skipping, so a frame cut off at the end is left for the caller to
            // keep.
            if (len == 0) break;
            if (len < 0) {
                // Move one byte on to find the next possible head.
                index++;
                continue;
            }
            sink.frame(index, len);
            index += len;
        }
        return index;
    }

    /**
     * The length of the frame starting at offset: 0 when more bytes are needed, -1 when no frame
     * starts there.
     */
    private static int frameLength(byte[] buf, int offset) {
        int available = buf.length - offset;
        for (int i = 0; i < HEAD.length; i++) {
            // A head cut off at the end, such as a buffer ending in FE DC, means more bytes are
            // needed, not that no frame starts here.
            if (i >= available) return 0;
            if (buf[offset + i] != HEAD[i]) return -1;
        }
        // Seven bytes are needed to read the length: 3 head bytes, flags, opCode and 2 length
        // bytes.
        if (available < 7) return 0;
        // Big-endian: 01 02 gives a 258-byte body and a 266-byte frame.
        int bodyLen = ((buf[offset + 5] & 0xFF) << 8) | (buf[offset + 6] & 0xFF);
        int total = bodyLen + OVERHEAD;
        if (available < total) return 0;
        // A wrong end byte means no frame starts here, so the caller moves one byte on.
        return buf[offset + total - 1] == END ? total : -1;
    }

    private static BasePacket parseFrame(byte[] frame) {
        BasePacket packet = new BasePacket();
        int flags = frame[3] & 0xFF;
        // Type 1 is a command and 0 is a reply; bit 6 is the wants-a-reply flag.
        packet.setType((flags >> 7) & 1);
        packet.setHasResponse((flags >> 6) & 1);
        packet.setOpCode(frame[4] & 0xFF);
        // The body starts after the 7 header bytes, and end excludes the trailing EF.
        int index = 7;
        int end = frame.length - 1;
        if (packet.getType() == 0) {
            // A reply needs at least status and sn, and a command at least sn.
            if (end - index < 2) return null;
            packet.setStatus(frame[index++] & 0xFF);
        } else if (end - index < 1) {
            return null;
        }
        packet.setOpCodeSn(frame[index++] & 0xFF);
        // The sub-op is read only for opcode 1 and only when a byte remains; otherwise it stays
        // unset.
        if (packet.getOpCode() == 1 && index < end) {
            packet.setXmOpCode(frame[index++] & 0xFF);
        }
        // Whatever is left is the parameter, and it may be empty.
        packet.setParamData(Arrays.copyOfRange(frame, index, end));
        return packet;
    }

    /**
     * The frame for a packet, or null when it would be larger than the communication MTU.
     */
    public static byte[] packSendBasePacket(BasePacket packet) {
        byte[] param = packet.getParamData() == null ? new byte[0] : packet.getParamData();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Only a reply carries a status byte.
        if (packet.getType() == 0) body.write(packet.getStatus());
        body.write(packet.getOpCodeSn());
        // A sub-op of 0 writes no byte.
        if (packet.getOpCode() == 1 && packet.getXmOpCode() > 0) body.write(packet.getXmOpCode());
        body.write(param, 0, param.length);
        int bodyLen = body.size();
        // Frames are not split: a body too large for the MTU gives null. With the default MTU a
        // body may be up to 512 bytes. The 16-bit length field caps it at 65535.
        if (bodyLen + OVERHEAD > maxCommunicationMtu || bodyLen > 0xFFFF) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(HEAD, 0, HEAD.length);
        // For example, a command that wants a reply gives 0xC0, and a reply gives 0x00.
        out.write((packet.getType() << 7) | (packet.getHasResponse() << 6));
        out.write(packet.getOpCode());
        // write(int) keeps the low 8 bits, so this writes the high length byte and the next call
        // writes the low one.
        out.write(bodyLen >> 8);
        out.write(bodyLen);
        out.write(body.toByteArray(), 0, bodyLen);
        out.write(END);
        return out.toByteArray();
    }

    /**
     * The packet for a command: flag 1 a request, 0 the reply to a device's command. A reply carries
     * the command's response bytes, or else its parameter.
     */
    public static BasePacket covert2BasePacket(CommandBase command, int flag) {
        if (command == null) return null;
        BasePacket packet = new BasePacket();
        packet.setOpCode(command.getId());
        packet.setOpCodeSn(command.getOpCodeSn());
        BaseParameter param = null;
        CommonResponse response = null;
        if (command instanceof CommandWithParam) {
            param = ((CommandWithParam<?>) command).getParam();
        } else if (command instanceof CommandWithParamAndResponse) {
            param = ((CommandWithParamAndResponse<?, ?>) command).getParam();
            response = ((CommandWithParamAndResponse<?, ?>) command).getResponse();
        } else if (command instanceof CommandWithResponse) {
            response = ((CommandWithResponse<?>) command).getResponse();
        }
        byte[] data = param == null ? null : param.getParamData();
        // Drops the first parameter byte, taking it to be the sub-op; packSendBasePacket writes
        // the sub-op back in its place.
        if (command.getId() == 1 && param != null && param.getXmOpCode() > 0 && data != null && data.length > 0) {
            packet.setXmOpCode(param.getXmOpCode());
            data = Arrays.copyOfRange(data, 1, data.length);
        }
        if (flag == 1) {
            packet.setType(1);
            // Command types 2 and 3 ask the device for a reply.
            packet.setHasResponse(command.getType() == 2 || command.getType() == 3 ? 1 : 0);
        } else {
            packet.setType(0);
            packet.setStatus(command.getStatus());
            // A reply sends the response's raw bytes in place of the parameter when it has any.
            if (response != null && response.getRawData() != null) data = response.getRawData();
        }
        packet.setParamData(data == null ? new byte[0] : data);
        return packet;
    }

    /**
     * The command a packet stands for. A device command becomes its typed command (type 2 when it
     * wants a reply); a reply fills the sent command kept by CommandHelper with its status and typed
     * response. Null only when the packet cannot be read.
     */
    public static CommandBase cover2Command(BasePacket packet) {
        if (packet == null) return null;
        byte[] data = packet.getParamData() == null ? new byte[0] : packet.getParamData();
        int opCode = packet.getOpCode();
        if (packet.getType() == 1) {
            CommandBase command;
            switch (opCode) {
                case 1:
                    DataParam dataParam = new DataParam(data);
                    dataParam.setXmOpCode(packet.getXmOpCode());
                    command = new DataCmd(dataParam);
                    break;
                case 9:
                    // These opcodes need at least one parameter byte; an empty one makes the
                    // packet unreadable.
                    if (data.length == 0) return null;
                    command = new UpdateSysInfoCmd(new UpdateSysInfoParam(data));
                    break;
                case 13:
                    if (data.length == 0) return null;
                    command = new StopFileBrowseCmd(new StopFileBrowseParam(data[0]));
                    break;
                case 16:
                    command = new StopLrcGetCmd(new DataParam(data));
                    // The first byte becomes the command's status; an empty parameter gives 0.
                    command.setStatus(data.length > 0 ? data[0] & 0xFF : 0);
                    break;
                case 240:
                    if (data.length == 0) return null;
                    // Only the first byte is used.
                    command = new CustomCmdBase<>("privateCommand", new CustomCommonParam(data[0] & 0xFF));
                    break;
                case 255:
                    command = new CustomCmd(new CustomParam(data));
                    break;
                default:
                    // Unknown opcodes still become a command, so the caller can answer by opcode
                    // and sn.
                    command = new CommandBase(opCode, "deviceCommand");
                    break;
            }
            // Type 2 marks a device command that needs a reply.
            command.setType(packet.getHasResponse() == 1 ? 2 : 1);
            command.setOpCodeSn(packet.getOpCodeSn());
            return command;
        }
        // The sent command is matched by opcode and sn. An unmatched reply still yields a bare
        // command, so its status is not lost.
        CommandBase command = CommandHelper.getInstance().getCommandBase(opCode, packet.getOpCodeSn());
        if (command == null) {
            command = new CommandBase(opCode, "reply");
            command.setOpCodeSn(packet.getOpCodeSn());
        }
        command.setStatus(packet.getStatus());
        // Only a successful reply gets a response; on failure only the status is set.
        if (packet.getStatus() == 0) fillResponse(command, data);
        return command;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void fillResponse(CommandBase command, byte[] data) {
        if (command instanceof CustomCmdWithResponse) {
            CustomCmdWithResponse custom = (CustomCmdWithResponse) command;
            CustomCommonResponse raw = new CustomCommonResponse();
            raw.setRawData(data);
            custom.setResponse(raw);
            // Custom commands keep the raw response, and their custom response is the parsed one
            // or, failing that, the raw one.
            CustomCommonResponse parsed = ParseDataUtil.parseCustomCmdResponse(custom);
            custom.setCustomResponse(parsed != null ? parsed : raw);
        } else if (command instanceof CommandWithParamAndResponse) {
            CommandWithParamAndResponse cmd = (CommandWithParamAndResponse) command;
            if (command instanceof GetTargetInfoCmd) {
                cmd.setResponse(new TargetInfoResponse(data));
            } else if (command instanceof GetSysInfoCmd) {
                cmd.setResponse(new SysInfoResponse(data));
            } else if (command instanceof SettingsMtuCmd) {
                cmd.setResponse(new SettingsMtuResponse(data));
            } else if (command instanceof InquireUpdateCmd) {
                cmd.setResponse(new InquireUpdateResponse(data));
            } else {
                // Other commands keep the raw bytes.
                cmd.setResponse(rawResponse(data));
            }
        } else if (command instanceof CommandWithResponse) {
            ((CommandWithResponse) command).setResponse(rawResponse(data));
        }
    }

    private static CommonResponse rawResponse(byte[] data) {
        CommonResponse response = new CommonResponse();
        response.setRawData(data);
        return response;
    }

    /**
     * Gathers received bytes and gives back the whole frames among them, joined, keeping a cut-off
     * frame's start until the rest comes. Bytes that start no frame are dropped.
     */
    public static class FrameBuffer {
        /**
         * Only the start of a cut-off frame is kept here, never bytes already handed out.
         */
        private byte[] pending = new byte[0];

        public synchronized byte[] append(byte[] data) {
            byte[] buf = new byte[pending.length + data.length];
            System.arraycopy(pending, 0, buf, 0, pending.length);
            System.arraycopy(data, 0, buf, pending.length, data.length);
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            // Whole frames are joined back to back. For example, "FE DC" then "BA ..." returns
            // nothing first and keeps FE DC for the next call.
            int rest = eachFrame(buf, (from, len) -> frames.write(buf, from, len));
            // Bytes before rest that start no frame are dropped here.
            pending = Arrays.copyOfRange(buf, rest, buf.length);
            return frames.toByteArray();
        }

        /**
         * Drops any part-received frame, so the next append starts fresh.
         */
        public synchronized void clear() {
            pending = new byte[0];
        }
    }
}
