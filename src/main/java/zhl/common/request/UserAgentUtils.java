/*
 * Builds the User-Agent string for requests and web pages from the app's version name, the Android
 * release and the device model.
 */
package zhl.common.request;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 请求与网页使用的 User-Agent
 */
public class UserAgentUtils {

	public static String getUserAgent(Context context) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Gives e.g. gjyy/2.1 (Android 9; model), and gjyy/ alone before the bracket when the
		// package lookup failed.
		return "gjyy/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}
}
