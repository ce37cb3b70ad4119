// Stand-in for the native LAME mp3 encoder: there is no native encoder here, so every call answers an error
// (-1) and the caller keeps the PCM audio.
package net.sourceforge.lame;

public class Lame {
    public static int initializeEncoder(int sampleRate, int channels) {
        return -1;
    }

    /**
     * mp3Buffer is never written here, unlike LAME's encoder.
     */
    public static int encode(byte[] left, byte[] right, int samples, byte[] mp3Buffer, int bufferSize) {
        return -1;
    }

    public static int flushEncoder(byte[] mp3Buffer, int bufferSize) {
        return -1;
    }

    public static void closeEncoder() {
    }
}
