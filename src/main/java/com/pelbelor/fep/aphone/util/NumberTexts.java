/*
 * Spells out numbers 0 to 100 as English cardinals and ordinals, and reads a clock time in
 * English. Both spelling methods treat 100 separately and take 0–19 straight from a table. Larger
 * numbers are built from the tens word plus a hyphenated unit. timeOf builds on cardinalOf through
 * hourOf.
 */
package com.pelbelor.fep.aphone.util;

/**
 * 学习工具：数字（0~100）的英文基数词、序数词和时间的英文说法
 */
public class NumberTexts {

    private static final String[] UNITS = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
            "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen"};
    /**
     * Slots 0 and 1 are empty because numbers below 20 never reach this table.
     */
    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"};
    private static final String[] UNIT_ORDINALS = {"zeroth", "first", "second", "third", "fourth", "fifth", "sixth", "seventh",
            "eighth", "ninth", "tenth", "eleventh", "twelfth", "thirteenth", "fourteenth", "fifteenth", "sixteenth",
            "seventeenth", "eighteenth", "nineteenth"};

    public static String cardinalOf(int number) {
        if (number == 100) {
            return "one hundred";
        }
        if (number < 20) {
            return UNITS[number];
        }
        // 47 gives TENS[4] + "-" + UNITS[7] = forty-seven; 40 gives just forty.
        return number % 10 == 0 ? TENS[number / 10] : TENS[number / 10] + "-" + UNITS[number % 10];
    }

    public static String ordinalOf(int number) {
        if (number == 100) {
            return "one hundredth";
        }
        if (number < 20) {
            return UNIT_ORDINALS[number];
        }
        if (number % 10 == 0) {
            // The final y is dropped and ieth added, so twenty becomes twentieth.
            return TENS[number / 10].substring(0, TENS[number / 10].length() - 1) + "ieth";
        }
        // Only the unit is ordinal: 21 gives twenty-first.
        return TENS[number / 10] + "-" + UNIT_ORDINALS[number % 10];
    }

    /**
     * 如 7:00 seven o'clock，7:15 a quarter past seven，7:30 half past seven，7:40 twenty to eight
     */
    public static String timeOf(int hour, int minute) {
        if (minute == 0) {
            return hourOf(hour) + " o'clock";
        }
        if (minute == 30) {
            return "half past " + hourOf(hour);
        }
        if (minute < 30) {
            // 15 minutes reads as a quarter; other minutes below 30 are spelled out, so 7:20 gives
            // twenty past seven.
            return (minute == 15 ? "a quarter" : cardinalOf(minute)) + " past " + hourOf(hour);
        }
        // Past the half hour the time counts down to the next hour: 7:40 gives 60 - 40 = 20, so
        // twenty to eight; 7:45 gives a quarter to eight.
        return (minute == 45 ? "a quarter" : cardinalOf(60 - minute)) + " to " + hourOf(hour + 1);
    }

    private static String hourOf(int hour) {
        // Works on a 12-hour clock where 0 and 12 both read as twelve: 13 gives one, 0 gives
        // twelve, and 23:50 asks for hour 24, which also gives twelve.
        return cardinalOf(hour % 12 == 0 ? 12 : hour % 12);
    }
}
