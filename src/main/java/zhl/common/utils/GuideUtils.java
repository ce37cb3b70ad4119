/*
 * Remembers whether a page's guide has been shown as a boolean preference keyed by a fixed prefix
 * plus the page name; pages never marked read as false.
 */
package zhl.common.utils;

import android.content.Context;

/**
 * 页面引导图是否已显示过（按页面类名记录）
 */
public class GuideUtils {

	private static final String PREFIX = "KEY_GUIDE_SHOWN_";

	public static boolean isGuideShown(Context context, String page) {
		return PreferenceUtils.getBoolean(context, PREFIX + page, false);
	}

	public static void setGuideShown(Context context, String page) {
		PreferenceUtils.putBoolean(context, PREFIX + page, true);
	}
}
