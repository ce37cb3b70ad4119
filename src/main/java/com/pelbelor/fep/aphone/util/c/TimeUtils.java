package com.pelbelor.fep.aphone.util.c;

/**
 * 配音 PCM（AudioConverter 的格式）里时间与字节位置的换算
 */
public class TimeUtils {

    /**
     * @param millis 毫秒
     * @return 对应的字节位置（按样本对齐）
     */
    public static long parse(int millis) {
        return (long) millis * AudioConverter.SAMPLE_RATE / 1000 * 2;
    }
}
