/*
 * Page and event tracking reduced to log lines. One shared instance, built when the class loads,
 * writes every call under one tag.
 */
package zhl.common.utils.analytics;

import java.util.Arrays;

import zhl.common.utils.Logger;

/**
 * 页面统计（只记日志，不向任何统计服务上报）
 */
public class AnalyticsTracker {

	private static final String TAG = "AnalyticsTracker";
	private static final AnalyticsTracker instance = new AnalyticsTracker();

	public static AnalyticsTracker getInstance() {
		return instance;
	}

	public void onPageStart() {
		Logger.log(TAG, "page start");
	}

	public void onPageEnd(String page, String host) {
		Logger.log(TAG, "page end " + page + " in " + host);
	}

	/** 记录一次事件，参数为键值交替的数组 */
	public void track(String[] keyValues) {
		// Arrays.toString prints every element in order, or "null" for a null array.
		Logger.log(TAG, "track " + Arrays.toString(keyValues));
	}
}
