/*
 * Static helpers that pack 16-bit samples into bytes and back, average or weight two byte-encoded
 * samples, check for empty character sequences, and test whether the caller runs on the main
 * Looper. Every byte helper takes asByte: true puts the high byte first and false puts the low
 * byte first. The averaging and weighting helpers decode both inputs, combine them, and re-encode
 * using that same order.
 */
package com.pelbelor.fep.aphone.util.c;

import android.os.Looper;

public class ByteUtils {
	/**
	 * 对给定的字符序列是否null或长度为0进行判断
	 * 
	 * @param cs
	 *            待检查的字符序列
	 * @return 非空场合true
	 */
	public static boolean isNotEmpty(CharSequence cs) {
		return !isEmpty(cs);
	}

	/**
	 * 对给定的字符序列是否null或长度为0进行判断
	 * 
	 * @param cs
	 *            待检查的字符序列
	 * @return 为空场合true
	 */
	public static boolean isEmpty(CharSequence cs) {
		return cs == null || cs.length() == 0;
	}

	/**
	 * Example: 0x1234 with asByte true gives {0x12, 0x34}, and with false gives {0x34, 0x12}.
	 */
	public static byte[] shortToBytes(short s, boolean asByte) {
		byte[] value = new byte[2];
		if (asByte) {
			value[1] = (byte) (s & 0xFF);
			value[0] = (byte) ((s >> 8) & 0xFF);
		} else {
			value[0] = (byte) (s & 0xFF);
			value[1] = (byte) ((s >> 8) & 0xFF);
		}
		return value;
	}

	/**
	 * With asByte true the first argument lb becomes the high byte, so (0x12, 0x34, true) gives
	 * 0x1234, matching shortToBytes for the same flag.
	 */
	public static short bytesToShort(byte lb, byte hb, boolean asByte) {
		short value = 0;
		if (asByte) {
			value |= (lb & 0xFF);
			value <<= 8;
			value |= (hb & 0xFF);
		} else {
			value |= (hb & 0xFF);
			value <<= 8;
			value |= (lb & 0xFF);
		}
		return value;
	}
	
	public static byte[] averageToBytes(byte lb1, byte hb1, byte lb2, byte hb2,
			boolean asByte) {
		short value1 = bytesToShort(lb1, hb1, asByte);
		short value2 = bytesToShort(lb2, hb2, asByte);
		// Each value is halved before adding, truncating toward zero, so the sum cannot overflow a
		// short; for example, 3 and 3 give 1 + 1 = 2, not 3.
		return shortToBytes((short) (value1 / 2 + value2 / 2), asByte);
	}

	public static short averageToShort(byte lb1, byte hb1, byte lb2, byte hb2,
			boolean asByte) {
		short value1 = bytesToShort(lb1, hb1, asByte);
		short value2 = bytesToShort(lb2, hb2, asByte);
		return (short) (value1 / 2 + value2 / 2);
	}

	public static short weightedToShort(byte lb1, byte hb1, byte lb2, byte hb2,
			float weight1, float weight2, boolean asByte) {
		short value1 = bytesToShort(lb1, hb1, asByte);
		short value2 = bytesToShort(lb2, hb2, asByte);
		// The cast drops any fraction toward zero; for example, 100 and 200 with both weights 0.5
		// give 150.
		return (short) (value1 * weight1 + value2 * weight2);
	}
	
	/**
	 * 判断当前是不是主线程
	 * 
	 * @return 主线程时为true，其余情况是false
	 */
	public static boolean isMainThread() {
		return Looper.getMainLooper() == Looper.myLooper();
	}

	public static byte[] shortArrayToBytes(short[] fs, boolean asByte) {
		return shortArrayPrefixToBytes(fs, fs.length, asByte);
	}

	public static byte[] shortArrayPrefixToBytes(short[] fs, int cnt, boolean asByte) {
		int max = fs.length;
		// cnt is capped at the array length, and each sample becomes two bytes in the same order
		// shortToBytes uses.
		if (cnt > max) cnt = max;
		
		byte[] data = new byte[cnt * 2];
		for (int i = 0; i < cnt; i++) {
			short n = fs[i];
			if (asByte) {
				data[i * 2 + 1] = (byte) (n & 0xFF);
				data[i * 2] = (byte) ((n >> 8) & 0xFF);
			} else {
				data[i * 2] = (byte) (n & 0xFF);
				data[i * 2 + 1] = (byte) ((n >> 8) & 0xFF);
			}
		}
		return data;
	}

}
