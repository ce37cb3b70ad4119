/*
 * Derives an analytics page name by removing a trailing Activity, Fragment or DialogFragment, e.g.
 * ShareDialogFragment becomes Share.
 */
package zhl.common.utils.analytics;

/**
 * 统计用的页面名：类名去掉 Activity / Fragment 后缀
 */
public class PageNameUtils {

	public static String getPageName(String simpleClassName) {
		return simpleClassName.replaceAll("(Activity|Fragment|DialogFragment)$", "");
	}
}
