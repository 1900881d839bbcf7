package com.jieli.bluetooth.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jieli.bluetooth.bean.base.BasePacket;
import com.jieli.bluetooth.utils.CommandBuilder;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

public class ParseHelperTest {

    /** frames cut anywhere, joined, and after stray bytes come back whole and in order */
    @Test
    public void frameBufferReassemblesCutAndJoinedFrames() {
        byte[] custom = {0x00, 0x01, 0x07, 0x02, 0x01, 0x02};
        BasePacket first = ParseHelper.covert2BasePacket(CommandBuilder.buildCustomCmd(custom), 1);
        BasePacket second = ParseHelper.covert2BasePacket(CommandBuilder.buildSetVolumeCmd(5), 1);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0x55);
        stream.writeBytes(ParseHelper.packSendBasePacket(first));
        stream.writeBytes(ParseHelper.packSendBasePacket(second));
        byte[] all = stream.toByteArray();

        ParseHelper.FrameBuffer buffer = new ParseHelper.FrameBuffer();
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (int i = 0; i < all.length; i += 4) {
            whole.writeBytes(buffer.append(Arrays.copyOfRange(all, i, Math.min(all.length, i + 4))));
        }
        List<BasePacket> packets = ParseHelper.findPacketData(whole.toByteArray());
        assertEquals(2, packets.size());
        assertEquals(255, packets.get(0).getOpCode());
        assertArrayEquals(custom, packets.get(0).getParamData());
        assertEquals(1, packets.get(0).getHasResponse());
        assertArrayEquals(second.getParamData(), packets.get(1).getParamData());
    }
}
