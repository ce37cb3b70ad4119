/*
 * Returns the ANDROID_ID setting as the device id, turning null into an empty string so the result
 * is never null.
 */
package zhl.common.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * 设备标识
 */
public class DeviceUtils {

	/** ANDROID_ID，取不到时为 "" */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}
}
