// Stand-in for Unisound's native voice activity detector: a(frame) tells voice (1) from silence (0) by the RMS
// energy of a frame of 16-bit little-endian PCM against a fixed threshold; the front/back silence lengths are
// counted by the caller.
package cn.yunzhisheng.vad;

public class VAD {
    private static final double VOICE_RMS = 300;

    public VAD(int frontSilenceMs, int backSilenceMs) {
    }

    public int a(byte[] frame) {
        long sum = 0;
        int samples = frame.length / 2;
        for (int i = 0; i < samples; i++) {
            int sample = (short) ((frame[2 * i] & 0xFF) | (frame[2 * i + 1] << 8));
            sum += (long) sample * sample;
        }
        return samples > 0 && Math.sqrt((double) sum / samples) >= VOICE_RMS ? 1 : 0;
    }

    public void a() {
    }
}
