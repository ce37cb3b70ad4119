/*
 * Encodes a raw PCM file into an AAC file made of ADTS frames, using Android's MediaCodec encoder
 * set to mono AAC LC at AudioConverter.SAMPLE_RATE and 64 kbit/s. handle passes the output path to
 * encode and only logs an IOException, so the caller gets no other sign of failure. encode runs a
 * single loop. The loop feeds file chunks into free input buffers until end of file, marks end of
 * stream with an empty buffer and drains output buffers. Each encoded frame is written behind a
 * 7-byte header from adtsHeader until the encoder reports end of stream.
 */
package com.pelbelor.fep.aphone.util.c;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import zhl.common.utils.Logger;

/**
 * 把配音 PCM（text，AudioConverter 的格式）编码成 AAC 文件（result，带 ADTS 头）
 */
class TextResultHandler extends ResultHandler {
    private static final String TAG = "TextResultHandler";
    /**
     * Each dequeue waits up to 10 ms. On a timeout it returns a negative index, and the loop
     * simply tries again.
     */
    private static final long TIMEOUT_US = 10000;
    private static final int BIT_RATE = 64000;

    TextResultHandler(String text) {
        super(text);
    }

    @Override
    public void handle(String result) {
        try {
            encode(result);
        } catch (IOException e) {
            Logger.log(TAG, "pcm->aac failed: " + e);
        }
    }

    private void encode(String aacPath) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, AudioConverter.SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        // The input path is the text value handed to the constructor.
        InputStream in = new BufferedInputStream(new FileInputStream(text));
        OutputStream out = new BufferedOutputStream(new FileOutputStream(aacPath));
        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long readBytes = 0;
            boolean inputDone = false;
            // Input and output are handled in the same loop, so output buffers are drained while
            // input is still being fed.
            while (true) {
                if (!inputDone) {
                    int inIndex = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = encoder.getInputBuffer(inIndex);
                        // Each chunk is sized to the free space in this input buffer, so put
                        // cannot overflow it.
                        byte[] chunk = new byte[buffer.remaining()];
                        int size = in.read(chunk);
                        // The timestamp comes from the bytes read so far. Dividing by 2 turns
                        // bytes into samples at two bytes per sample, and the result is then
                        // scaled to microseconds. For example, if SAMPLE_RATE were 44100, 88200
                        // bytes read would give 44100 samples and 1000000 us.
                        long timeUs = readBytes / 2 * 1000000L / AudioConverter.SAMPLE_RATE;
                        // At end of file, or on an empty read, an empty buffer flagged as end of
                        // stream is queued, and no more input is requested after that.
                        if (size <= 0) {
                            encoder.queueInputBuffer(inIndex, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            buffer.put(chunk, 0, size);
                            encoder.queueInputBuffer(inIndex, 0, size, timeUs, 0);
                            readBytes += size;
                        }
                    }
                }
                int outIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    // Codec-config buffers and empty buffers are not written to the file.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        ByteBuffer buffer = encoder.getOutputBuffer(outIndex);
                        byte[] frame = new byte[info.size];
                        // Copying info.size bytes from info.offset takes just the encoded frame
                        // out of the shared buffer.
                        buffer.position(info.offset);
                        buffer.get(frame);
                        // The length field counts the header plus the frame, hence the + 7.
                        out.write(adtsHeader(frame.length + 7));
                        out.write(frame);
                    }
                    // Every dequeued output buffer is handed back, including skipped ones, so the
                    // encoder can reuse it.
                    encoder.releaseOutputBuffer(outIndex, false);
                    // The loop ends only when the encoder passes on the end-of-stream flag that
                    // followed the empty input buffer above.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            // The streams and the encoder are closed both on success and when an exception is
            // thrown.
            in.close();
            out.close();
            encoder.release();
        }
    }

    /** AAC LC、44.1kHz（采样率序号 4）、单声道 */
    private static byte[] adtsHeader(int packetLength) {
        // The profile is stored as profile - 1. Together with frequencyIndex 4 and one channel, it
        // makes the third byte 0x50.
        int profile = 2;
        int frequencyIndex = 4;
        int channels = 1;
        // The 13-bit packet length is split across three bytes: its top 2 bits go in the fourth
        // byte, the next 8 in the fifth and the low 3 in the sixth. For a 200-byte frame the
        // length is 207, which gives 0x40, 0x19 and 0xFF for bytes four to six.
        return new byte[]{
                (byte) 0xFF,
                (byte) 0xF1,
                (byte) (((profile - 1) << 6) + (frequencyIndex << 2) + (channels >> 2)),
                (byte) (((channels & 3) << 6) + (packetLength >> 11)),
                (byte) ((packetLength & 0x7FF) >> 3),
                (byte) (((packetLength & 7) << 5) + 0x1F),
                (byte) 0xFC};
    }
}
