/*
 * Turns a count into display text, switching to 万 units with two decimals only above 10000.
 */
package com.pelbelor.fep.aphone.util;

/**
 * 播放、评论、点赞等数量的显示：超过一万时以“万”为单位
 */
public class CountFormatter {

    public static String format(int count) {
        // Exactly 10000 stays plain; 12345 gives 12345 / 10000f = 1.2345, shown as 1.23万.
        if (count > 10000) {
            return String.format("%.2f万", count / 10000f);
        }
        return String.valueOf(count);
    }
}
