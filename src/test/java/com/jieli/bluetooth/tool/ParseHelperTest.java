/*
 * Checks ParseHelper's framing. Packets packed for sending, then cut into slices, joined and
 * preceded by a stray byte, come back out of FrameBuffer and findPacketData unchanged. A
 * system-info push whose last attribute is truncated still converts, keeping its complete
 * attributes.
 */
package com.jieli.bluetooth.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.base.BasePacket;
import com.jieli.bluetooth.bean.command.UpdateSysInfoCmd;
import com.jieli.bluetooth.utils.CommandBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParseHelperTest {

    /** frames cut anywhere, joined, and after stray bytes come back whole and in order */
    @Test
    public void frameBufferReassemblesCutAndJoinedFrames() {
        byte[] custom = {0x00, 0x01, 0x07, 0x02, 0x01, 0x02};
        BasePacket first = ParseHelper.covert2BasePacket(CommandBuilder.buildCustomCmd(custom), 1);
        BasePacket second = ParseHelper.covert2BasePacket(CommandBuilder.buildSetVolumeCmd(5), 1);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The leading 0x55 is a stray byte that must not end up inside a packet.
        stream.write(0x55);
        stream.writeBytes(ParseHelper.packSendBasePacket(first));
        stream.writeBytes(ParseHelper.packSendBasePacket(second));
        byte[] all = stream.toByteArray();

        ParseHelper.FrameBuffer buffer = new ParseHelper.FrameBuffer();
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        // Feeds the stream four bytes at a time, with a shorter last slice, so frame boundaries
        // fall inside slices. The bytes append returns are joined and parsed in one pass.
        for (int i = 0; i < all.length; i += 4) {
            whole.writeBytes(buffer.append(Arrays.copyOfRange(all, i, Math.min(all.length, i + 4))));
        }
        List<BasePacket> packets = ParseHelper.findPacketData(whole.toByteArray());
        assertEquals(2, packets.size());
        // The custom command comes back with opcode 255, its payload unchanged and a response flag
        // of 1.
        assertEquals(255, packets.get(0).getOpCode());
        assertArrayEquals(custom, packets.get(0).getParamData());
        assertEquals(1, packets.get(0).getHasResponse());
        assertArrayEquals(second.getParamData(), packets.get(1).getParamData());
    }

    /** a device push whose last attribute is cut after its length byte keeps the attributes before it */
    @Test
    public void aCutLastAttributeIsDroppedAndTheOthersKept() {
        BasePacket push = new BasePacket();
        push.setType(1);
        push.setOpCode(9);
        // After the first byte, 2 1 5 is one attribute of length 2, type 1 and data 5. The final 3
        // is a length with nothing after it.
        push.setParamData(new byte[]{(byte) 0xFF, 2, 1, 5, 3});
        List<BasePacket> packets = ParseHelper.findPacketData(ParseHelper.packSendBasePacket(push));
        // The type 1, opcode 9 packet converts to an UpdateSysInfoCmd, as the cast requires.
        List<AttrBean> attrs = ((UpdateSysInfoCmd) ParseHelper.cover2Command(packets.get(0))).getParam().getAttrBeanList();
        assertEquals(1, attrs.size());
        assertEquals(1, attrs.get(0).getType());
        assertArrayEquals(new byte[]{5}, attrs.get(0).getAttrData());
    }
}
