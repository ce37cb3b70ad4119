/*
 * Shows a short toast with the given text, just as the text overload of DisplayUtils.showToast
 * does.
 */
package zhl.common.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示
 */
public class ToastUtils {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
