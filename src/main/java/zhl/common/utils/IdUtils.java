package zhl.common.utils;

import android.view.View;

/**
 * 动态创建的控件的 id
 */
public class IdUtils {

	/** 不与 aapt 生成的 id 冲突的新 id */
	public static int generateViewId() {
		return View.generateViewId();
	}
}
