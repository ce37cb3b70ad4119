package com.e.oraleval.core.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A request of the private protocol:
 * {@code 4D 40 02 01 cmd 01 00 00 | BE32 length of the rest | BE32 attribute count |
 * per attribute LE32 code + BE32 value length | the values (UTF-8) | payload | 21 40}.
 * Commands: START 0x01, voice 0x11 (payload: frames, each after its u16 LE length), STOP 0x10 (0xE0 for the
 * delayed result), CANCEL 0x12.
 */
public class Request {
    private static final int HEADER_BYTES = 12;
    private static final int VOICE = 0x11;

    private final int cmd;
    private final Set<Attribute> attributes;

    public Request(int cmd, Set<Attribute> attributes) {
        this.cmd = cmd;
        this.attributes = attributes;
    }

    public byte[] toBytes() {
        List<byte[]> values = new ArrayList<>();
        int size = HEADER_BYTES + 4 + 2;
        for (Attribute a : attributes) {
            byte[] v = a.value.getBytes(StandardCharsets.UTF_8);
            values.add(v);
            size += 8 + v.length;
        }
        ByteBuffer b = ByteBuffer.allocate(size);
        head(b, cmd);
        b.putInt(attributes.size());
        int i = 0;
        for (Attribute a : attributes) {
            b.order(ByteOrder.LITTLE_ENDIAN).putInt(a.code);
            b.order(ByteOrder.BIG_ENDIAN).putInt(values.get(i++).length);
        }
        for (byte[] v : values) {
            b.put(v);
        }
        endPacket(b);
        finishPacket(b);
        return b.array();
    }

    private static void head(ByteBuffer b, int cmd) {
        b.put(new byte[]{0x4D, 0x40, 0x02, 0x01, (byte) cmd, 0x01, 0x00, 0x00});
        b.putInt(0);
    }

    /** Starts a voice request in the buffer; the frames are put after it. */
    public static void beginPacket(ByteBuffer b) {
        head(b, VOICE);
        b.putInt(0);
    }

    public static void endPacket(ByteBuffer b) {
        b.put((byte) 0x21).put((byte) 0x40);
    }

    /** Writes the length of the rest into the request that starts at the buffer's beginning. */
    public static void finishPacket(ByteBuffer b) {
        b.putInt(8, b.position() - HEADER_BYTES);
    }
}
