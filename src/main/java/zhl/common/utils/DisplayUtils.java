/*
 * Static helpers for screen sizes, unit conversion, text checks, navigation bar detection, package
 * info, APK install, dates and image encoding. init stores a copy of the display metrics that
 * getScreenWidth, getScreenHeight and isNavigationBarHidden prefer over the live metrics. Methods
 * that take a Context read resources or services from it at each call; validation methods return
 * false for null input.
 */
package zhl.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 界面、文本校验和设备的常用方法
 */
public class DisplayUtils {

	/**
	 * Exactly 11 digits starting with 1, e.g. 13800000000; spaces or a country prefix fail.
	 */
	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
	/**
	 * One or more CJK unified ideographs only; an empty string or a name with a separator dot
	 * fails.
	 */
	private static final Pattern CHINESE_NAME = Pattern.compile("^[\\u4e00-\\u9fa5]+$");

	/**
	 * Null until init; afterwards a copy, so later changes to the live metrics, such as after
	 * rotation, are not reflected.
	 */
	private static DisplayMetrics screen;

	/** 记下屏幕尺寸（启动页调用一次） */
	public static void init(Context context) {
		screen = new DisplayMetrics();
		screen.setTo(context.getResources().getDisplayMetrics());
	}

	/**
	 * True only after init has run; the context is not used.
	 */
	public static boolean isInitialized(Context context) {
		return screen != null;
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 rounds positive results to nearest: 11 dp at density 1.5 is 16.5 + 0.5,
		// giving 17 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dip(Context context, float px) {
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		// Uses the init snapshot when present, otherwise the current metrics.
		return (screen != null ? screen : context.getResources().getDisplayMetrics()).widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return (screen != null ? screen : context.getResources().getDisplayMetrics()).heightPixels;
	}

	/** null、空白文本、空集合或空 Map */
	public static boolean isEmpty(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof CharSequence) {
			// Whitespace-only text counts as empty, since trim removes it.
			return value.toString().trim().length() == 0;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		// Any other type, arrays and numbers included, is never empty.
		return false;
	}

	public static boolean isBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/** 全为汉字 */
	public static boolean isChineseName(String name) {
		return name != null && CHINESE_NAME.matcher(name).matches();
	}

	/** 以 1 开头的 11 位手机号 */
	public static boolean isValidPhone(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}

	public static boolean isTablet(Context context) {
		// True for LARGE and XLARGE screen layouts.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** 设备有虚拟导航栏 */
	public static boolean hasNavigationBar(Context context) {
		Resources res = context.getResources();
		// The system's own flag decides when it exists; otherwise a device with neither a
		// permanent menu key nor a hardware back key is assumed to have one.
		int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
		if (id > 0) {
			return res.getBoolean(id);
		}
		return !ViewConfiguration.get(context).hasPermanentMenuKey()
				&& !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	}

	/** 有虚拟导航栏但当前未占用屏幕高度 */
	public static boolean isNavigationBarHidden(Context context) {
		DisplayMetrics real = new DisplayMetrics();
		android.view.WindowManager wm = (android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getRealMetrics(real);
		// True when the real display height equals getScreenHeight, the init snapshot if set,
		// meaning no height was taken away for a bar.
		return real.heightPixels == getScreenHeight(context);
	}

	public static int getNavigationBarHeight(Context context) {
		Resources res = context.getResources();
		int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
		// Zero when the system does not define the dimension.
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}

	/** 外部存储根目录 */
	public static String getStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static void installApk(String path, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// From Android N, a FileProvider URI with authority package name plus ".fileprovider" is
		// used, which needs a matching provider in the manifest; older versions use a file URI.
		Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path))
				: Uri.fromFile(new File(path));
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// The read grant lets the installer open the content URI; NEW_TASK allows starting from a
		// non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Zero when the package is not found.
			return 0;
		}
	}

	/** 清单中 application 的 meta-data */
	public static String getMetaData(String key, Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Returns an empty string when there is no meta-data or no such key; non-string values
			// come back via toString, so an integer 5 gives "5".
			return info.metaData == null || info.metaData.get(key) == null ? "" : info.metaData.get(key).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** 网址的主机名（设置 Cookie 用） */
	public static String getCookieDomain(String url) {
		String host = Uri.parse(url).getHost();
		// Returns the input unchanged when no host can be parsed, e.g. a string without a scheme.
		return host == null ? url : host;
	}

	public static String formatDate(long millis, String pattern) {
		// A new formatter on each call, since SimpleDateFormat is not thread-safe; Locale.CHINA
		// sets month and weekday names.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
	}

	/** JPEG 压缩后的 Base64 */
	public static String bitmapToBase64(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 JPEG, encoded without line breaks.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
