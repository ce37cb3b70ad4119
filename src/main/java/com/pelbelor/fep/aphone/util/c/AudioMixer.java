/*
 * Overwrites one segment of the result PCM with the average of the background and a recorded
 * voice, and leaves the rest of the file untouched. mix reads length bytes of background at start
 * and up to length bytes of voice from its beginning. It averages sample by sample where voice
 * exists, then writes the segment back at the same offset. One shared instance is exposed through
 * getInstance.
 */
package com.pelbelor.fep.aphone.util.c;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * 把一句录音混进背景音：结果文件里 [start, start + length) 这一段换成 背景音与录音的平均
 */
public class AudioMixer {
    private static final AudioMixer instance = new AudioMixer();

    public static AudioMixer getInstance() {
        return instance;
    }

    /**
     * @param voice      录音 PCM
     * @param background 原背景音 PCM
     * @param result     正在合成的 PCM（背景音的拷贝，已混入前面的句子）
     * @param start      这句在背景音里的字节位置
     * @param length     这句的字节长度
     */
    public void mix(File voice, File background, File result, long start, long length) {
        // length is cast to int, and both arrays are allocated at that full size.
        byte[] backBytes = new byte[(int) length];
        byte[] voiceBytes = new byte[(int) length];
        try {
            RandomAccessFile back = new RandomAccessFile(background, "r");
            back.seek(start);
            // May return fewer bytes than length near the end of the file, or -1 past it.
            int backLength = back.read(backBytes);
            back.close();
            InputStream in = new FileInputStream(voice);
            int voiceLength = readFully(in, voiceBytes);
            in.close();
            // Nothing is written when no background bytes exist at start.
            if (backLength <= 0) {
                return;
            }
            // An odd trailing byte is dropped so whole 16-bit samples remain: 7 bytes give 6.
            byte[] mixed = new byte[backLength - backLength % 2];
            for (int i = 0; i < mixed.length; i += 2) {
                // A sample is mixed only if the voice has both of its bytes. With length 8 and 5
                // voice bytes, samples at 0 and 2 are averaged, and samples at 4 and 6 keep the
                // background.
                byte[] sample = i + 1 < voiceLength
                        ? ByteUtils.averageToBytes(backBytes[i], backBytes[i + 1], voiceBytes[i], voiceBytes[i + 1], false)
                        : new byte[]{backBytes[i], backBytes[i + 1]};
                mixed[i] = sample[0];
                mixed[i + 1] = sample[1];
            }
            RandomAccessFile out = new RandomAccessFile(result, "rw");
            out.seek(start);
            out.write(mixed);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        int read;
        // Keeps reading until the buffer is full or the stream returns 0 or -1; the total can be
        // less than the buffer size.
        while (total < buffer.length && (read = in.read(buffer, total, buffer.length - total)) > 0) {
            total += read;
        }
        return total;
    }
}
