/*
 * Builds a negative id from three digits; for example, a=1, b=2, c=3 yields -123.
 */
package com.pelbelor.fep.aphone.util;

/**
 * Id编码器工具类
 */
public class IdCodec {

    /**
     * 组合成负的id值：-(a * 100 + b * 10 + c)
     */
    public static long composeNegativeId(int a, int b, int c) {
        return (long) -(a * 100 + b * 10 + c);
    }

}
