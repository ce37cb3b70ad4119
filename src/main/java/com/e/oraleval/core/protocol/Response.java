package com.e.oraleval.core.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A reply of the private protocol: the 8-byte header {@code BE32 code (0 = OK) | BE32 body length}, then the body
 * {@code BE32 attribute count | per attribute LE32 code + BE32 value length | the values, each byte XOR 0x40 |
 * the result text to the end, each byte other than 0 and 1 XOR 0x01}. The START reply carries the audio URL
 * (attribute 0x15) and, for delayed results, the result URL (0x1C); the STOP reply carries the result JSON.
 */
public class Response {
    private static final int AUDIO_URL = 0x15;
    private static final int RESULT_URL = 0x1C;

    public boolean valid;
    public int code;
    public int bodyLength;
    public String resultKey;
    private String audioUrl;
    private String resultUrl;

    public void setHeader(byte[] header) {
        ByteBuffer b = ByteBuffer.wrap(header);
        code = b.getInt();
        bodyLength = b.getInt();
    }

    public void setBody(byte[] body) {
        ByteBuffer b = ByteBuffer.wrap(body);
        int count = body.length >= 4 ? b.getInt() : 0;
        int[] codes = new int[count];
        int[] lengths = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = b.order(ByteOrder.LITTLE_ENDIAN).getInt();
            lengths[i] = b.order(ByteOrder.BIG_ENDIAN).getInt();
        }
        for (int i = 0; i < count; i++) {
            byte[] v = new byte[lengths[i]];
            b.get(v);
            for (int j = 0; j < v.length; j++) {
                v[j] ^= 0x40;
            }
            String value = new String(v, StandardCharsets.UTF_8);
            if (codes[i] == AUDIO_URL) {
                audioUrl = value;
            } else if (codes[i] == RESULT_URL) {
                resultUrl = value;
            }
        }
        byte[] text = new byte[b.remaining()];
        b.get(text);
        for (int j = 0; j < text.length; j++) {
            if (text[j] != 0 && text[j] != 1) {
                text[j] ^= 0x01;
            }
        }
        resultKey = new String(text, StandardCharsets.UTF_8);
        valid = true;
    }

    /** The audio URL. */
    public String getDeviceId() {
        return audioUrl;
    }

    /** The URL of the delayed result. */
    public String getAppKey() {
        return resultUrl;
    }
}
