/*
 * Returns a per-install identifier: a random UUID without dashes, created on first use and stored
 * in preferences.
 */
package zhl.common.utils;

import android.content.Context;

import java.util.UUID;

/**
 * 本机的唯一标识（首次生成后保存）
 */
public class UtdidHelper {

	private static final String KEY = "KEY_UTDID";

	public static String getUtdid(Context context) {
		String id = PreferenceUtils.getString(context, KEY);
		// An empty stored value counts as missing, so a new 32-character id is generated and
		// saved.
		if (id.length() == 0) {
			id = UUID.randomUUID().toString().replace("-", "");
			PreferenceUtils.putString(context, KEY, id);
		}
		return id;
	}
}
