/*
 * Decodes the first audio track of a file with MediaExtractor and MediaCodec and writes raw PCM to
 * a file. decodeTo drives the decoder loop: it feeds compressed samples in and passes each decoded
 * buffer to writeSamples, which mixes channels down to mono and resamples to SAMPLE_RATE. The
 * resampling state lives in fields, so interpolation continues across buffer boundaries. Instances
 * come from create, each tied to one source path.
 */
package com.pelbelor.fep.aphone.util.c;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * 把音频文件（mp3、aac、m4a……）解码成配音统一用的 PCM：16 位小端、单声道、44.1kHz
 */
public class AudioConverter {
    public static final int SAMPLE_RATE = 44100;
    /**
     * Each dequeue waits at most 10 ms, so the loop keeps alternating between feeding input and
     * draining output.
     */
    private static final long TIMEOUT_US = 10000;

    private final String sourcePath;
    private OutputStream output;
    private double step;           // 源采样率 / 目标采样率
    private double nextPosition;   // 下一个输出样本在源样本序列中的位置
    /**
     * Count of mono source samples consumed so far; the current sample sits at this index.
     */
    private long sourceIndex;
    /**
     * Previous mono sample, the left end of each interpolation; starts at 0.
     */
    private short lastSample;

    private AudioConverter(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public static AudioConverter create(String sourcePath) {
        return new AudioConverter(sourcePath);
    }

    public void decodeTo(String pcmPath) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        output = new BufferedOutputStream(new FileOutputStream(pcmPath));
        try {
            extractor.setDataSource(sourcePath);
            MediaFormat format = selectAudioTrack(extractor);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // The starting rate comes from the container format. For example, 22050 Hz gives step
            // 0.5, so each source sample yields about two output samples.
            step = format.getInteger(MediaFormat.KEY_SAMPLE_RATE) / (double) SAMPLE_RATE;
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                // Once end-of-stream has been queued, only output draining continues.
                if (!inputDone) {
                    int inIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(inIndex), 0);
                        // A negative size means the extractor has no more samples, so an empty
                        // buffer flagged end-of-stream is queued instead.
                        if (size < 0) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                // The decoder can report its real output channel count and rate here; these
                // replace the container values before any decoded data is processed.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = decoder.getOutputFormat();
                    channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    step = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) / (double) SAMPLE_RATE;
                } else if (outIndex >= 0) {
                    ByteBuffer buffer = decoder.getOutputBuffer(outIndex);
                    // Only the valid region is kept, then read as 16-bit little-endian shorts.
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    writeSamples(buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer(), channels);
                    decoder.releaseOutputBuffer(outIndex, false);
                    // The loop ends only when the decoder emits the end-of-stream output buffer,
                    // and that buffer's data is written first.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            // Runs on success and on exception, so the file is closed and the codec and extractor
            // are released either way.
            output.close();
            if (decoder != null) {
                decoder.release();
            }
            extractor.release();
        }
    }

    private MediaFormat selectAudioTrack(MediaExtractor extractor) throws IOException {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                extractor.selectTrack(i);
                return format;
            }
        }
        throw new IOException("no audio track in " + sourcePath);
    }

    /** 多声道取平均，再按线性插值换成 44.1kHz */
    private void writeSamples(ShortBuffer samples, int channels) throws IOException {
        // A trailing partial frame with fewer shorts than channels is left unread.
        while (samples.remaining() >= channels) {
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += samples.get();
            }
            // Integer average across channels: stereo 1000 and -3000 gives -1000.
            short sample = (short) (sum / channels);
            // Emits every output position up to the current source index, interpolating between
            // lastSample at sourceIndex-1 and this sample. With step 0.5 and s0, s1: s0 emits
            // position 0 (fraction 1, value s0). s1 emits 0.5, midway between s0 and s1, and then
            // 1.0, which is s1.
            while (nextPosition <= sourceIndex) {
                double fraction = nextPosition - (sourceIndex - 1);
                int value = (int) (lastSample + (sample - lastSample) * fraction);
                // Low byte first, giving little-endian 16-bit output.
                output.write(value & 0xFF);
                output.write((value >> 8) & 0xFF);
                nextPosition += step;
            }
            lastSample = sample;
            sourceIndex++;
        }
    }
}
