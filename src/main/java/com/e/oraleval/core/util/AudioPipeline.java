package com.e.oraleval.core.util;

import com.e.oraleval.core.engine.RecognitionContext;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio of the running evaluation: the mixer cuts the PCM that VoiceSource records into frames, which the
 * channels read from {@link #packets}. No opus encoder can be had here, so a frame is 20 ms of the PCM
 * (16 kHz mono 16-bit, 640 bytes) after its length as an unsigned 16-bit little-endian number; the stand-in
 * scoring server reads them so.
 */
public class AudioPipeline {
    private static final int FRAME_BYTES = 640;

    public static AudioPipeline pipeline;

    public final Packets packets = new Packets();
    public final Mixer mixer = new Mixer(packets);
    public final Dump dump = new Dump();
    public final Settings settings = new Settings(mixer);

    /** Who reads a packet. */
    public enum Consumer {
        onlinePriv, onlineHttp, offline
    }

    public AudioPipeline() {
        pipeline = this;
    }

    public void release() {
        packets.clear();
    }

    /** The frames made so far, in order; every channel reads them all. */
    public static class Packets {
        private final List<byte[]> list = new ArrayList<>();

        public synchronized void add(byte[] packet) {
            list.add(packet);
        }

        public synchronized int size() {
            return list.size();
        }

        public synchronized byte[] get(int index, Consumer consumer) {
            return list.get(index);
        }

        synchronized void clear() {
            list.clear();
        }
    }

    public static class Mixer {
        public final Packets buffer;
        private final byte[] pending = new byte[FRAME_BYTES];
        private int pendingBytes;
        long pcmBytes;

        Mixer(Packets buffer) {
            this.buffer = buffer;
        }

        /** Cuts the PCM into frames; a part frame waits for the next call. */
        public void process(byte[] pcm, RecognitionContext context) {
            pcmBytes += pcm.length;
            for (int i = 0; i < pcm.length; ) {
                int n = Math.min(FRAME_BYTES - pendingBytes, pcm.length - i);
                System.arraycopy(pcm, i, pending, pendingBytes, n);
                pendingBytes += n;
                i += n;
                if (pendingBytes == FRAME_BYTES) {
                    byte[] frame = new byte[2 + FRAME_BYTES];
                    frame[0] = (byte) (FRAME_BYTES & 0xff);
                    frame[1] = (byte) (FRAME_BYTES >> 8);
                    System.arraycopy(pending, 0, frame, 2, FRAME_BYTES);
                    buffer.add(frame);
                    pendingBytes = 0;
                }
            }
        }
    }

    /** The whole PCM, for the offline engine. */
    public static class Dump {
        private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

        public void write(byte[] data) {
            pcm.write(data, 0, data.length);
        }
    }

    public static class Settings {
        private final Mixer mixer;

        Settings(Mixer mixer) {
            this.mixer = mixer;
        }

        /** The length of the recorded audio, in ms: the time a server may take for the result. */
        public int getResultTimeout() {
            return (int) (mixer.pcmBytes / 32);
        }
    }
}
