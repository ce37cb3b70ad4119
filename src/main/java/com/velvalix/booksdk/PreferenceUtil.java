/*
 * Static helpers over one private SharedPreferences file. They store tokens per platform key, user
 * ids, the last-read page per book, and any other string or long value. Writes use apply, which
 * updates the in-memory values at once and writes to disk in the background.
 */
package com.velvalix.booksdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 的本地存储(token、阅读进度、主题色等)
 */
public class PreferenceUtil {
    private static final String PREF_NAME = "rj_book_sdk";

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getSharePref(Context context, String key, String defValue) {
        return getPref(context).getString(key, defValue);
    }

    public static long getSharePref(Context context, String key, long defValue) {
        return getPref(context).getLong(key, defValue);
    }

    public static void setSharePref(Context context, String key, String value) {
        getPref(context).edit().putString(key, value).apply();
    }

    public static void setSharePref(Context context, String key, long value) {
        getPref(context).edit().putLong(key, value).apply();
    }

    public static String getToken(Context context, String plantformKey) {
        // The key is the platform key followed directly by "access_token", so key pk reads
        // "pkaccess_token". Returns an empty string when nothing is saved.
        return getSharePref(context, plantformKey + "access_token", "");
    }

    public static void saveToken(Context context, String plantformKey, String token) {
        setSharePref(context, plantformKey + "access_token", token);
    }

    public static void saveUserId(Context context, String key, String userId) {
        // The key is used exactly as given, with no prefix.
        setSharePref(context, key, userId);
    }

    /**
     * 上次阅读到的页码
     */
    public static int getLastRead(Context context, String bookId) {
        // Returns 0 for a book never read. Uses the same "last_read_" prefix as saveLastRead.
        return getPref(context).getInt("last_read_" + bookId, 0);
    }

    public static void saveLastRead(Context context, String bookId, int page) {
        getPref(context).edit().putInt("last_read_" + bookId, page).apply();
    }
}
