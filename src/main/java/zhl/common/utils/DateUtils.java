/*
 * Turns a month number into its English name by table lookup.
 */
package zhl.common.utils;

/**
 * 日期文字
 */
public class DateUtils {

	private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July",
			"August", "September", "October", "November", "December"};

	/** 英文月份名，month 为 1 到 12 */
	public static String getMonthName(int month) {
		// Index is month minus one, so 3 gives March; 0 or 13 throws
		// ArrayIndexOutOfBoundsException.
		return MONTHS[month - 1];
	}
}
