/*
 * Records when the current user last called an API, in preferences, to decide whether the call is
 * due again. markApiCalled and markApiCalledFor store the current epoch second under a key built
 * from the user id, the method id and, optionally, externId. The isApiExpired variants build the
 * same key and compare the stored time against a window, which is one hour unless a window is
 * passed in.
 */
package com.pelbelor.fep.aphone.util;

import com.pelbelor.fep.aphone.OwnApplicationLike;

/**
 * 请求间隔 工具类，用于判断以小时为单位的某一请求是否应该被调用
 */
public class IntervalUtil {

    /**
     * 用于判断 对应用户的MethodId的api是否已经过期
     *
     * @param methodId 请求methodId
     * @return 是否过期
     */
    public static boolean isApiExpired(int methodId) {
        int expireSeconds = 1 * 60 * 60;   // 1小时过期
        String key = "KEY_API_TIMESTAMP_" + OwnApplicationLike.getUserId() + "_" + methodId;
        return isTimestampExpired(key, expireSeconds);
    }

    /**
     * 用于判断对用扩展id下MethodId 的api是否已经过期
     *
     * @param methodId 请求MethodId
     * @param externId 扩展开的ID
     * @return 是否过期
     */
    public static boolean isApiExpiredFor(int methodId, long externId) {
        int expireSeconds = 1 * 60 * 60;   // 1小时过期
        String key = "KEY_API_TIMESTAMP_" + OwnApplicationLike.getUserId() + "_" + methodId + "_" + externId;
        return isTimestampExpired(key, expireSeconds);
    }

    /**
     * 判断api是否已经过期
     *
     * @param methodId      请求methodId
     * @param externId      扩展开的ID
     * @param expireSeconds 以秒为单位指定过期时间
     * @return 是否过期
     */
    public static boolean isApiExpiredWithin(int methodId, long externId, int expireSeconds) {
        // This builds the same key as markApiCalledFor, so it differs from isApiExpiredFor only in
        // the window.
        String key = "KEY_API_TIMESTAMP_" + OwnApplicationLike.getUserId() + "_" + methodId + "_" + externId;
        return isTimestampExpired(key, expireSeconds);
    }

    /**
     * 用于将当前获取的MethodId的Api调用时间戳存储，以供下次判断过期
     *
     * @param methodId api请求methodId
     */
    public static void markApiCalled(int methodId) {
        String key = "KEY_API_TIMESTAMP_" + OwnApplicationLike.getUserId() + "_" + methodId;
        saveTimestamp(key);
    }

    /**
     * 用于将当前对应扩展开的ID获取的MethodId的Api调用时间戳存储，以供下次判断过期
     *
     * @param methodId api请求methodId
     * @param externId 扩展ID
     */
    public static void markApiCalledFor(int methodId, long externId) {
        String key = "KEY_API_TIMESTAMP_" + OwnApplicationLike.getUserId() + "_" + methodId + "_" + externId;
        saveTimestamp(key);
    }

    private static boolean isTimestampExpired(String key, int expireSeconds) {
        int now = (int) (System.currentTimeMillis() / 1000);
        int saved = readTimestamp(key);

        // The absolute difference is used, so a saved time more than expireSeconds in the future
        // also counts as expired. Example: saved 1000 and now 4601 give 3601 > 3600, which is
        // expired; a difference of exactly 3600 is not. A missing value reads as 0 and so counts
        // as expired.
        if (Math.abs(saved - now) > expireSeconds) {
            return true;
        }
        return false;
    }

    private static int readTimestamp(String key) {
        int result = 0;
        String savedTimestamp = AppPrefKeys.getString(OwnApplicationLike.getOauthApplicationContext(), key);
        if (!CommonUtils.isBlank(savedTimestamp)) {
            // A stored string that is not numeric throws NumberFormatException.
            result = Integer.parseInt(savedTimestamp);
        }
        return result;
    }

    private static void saveTimestamp(String key) {
        // Epoch seconds are stored as an int string, the same unit readTimestamp parses.
        String timestamp = ((int) (System.currentTimeMillis() / 1000)) + "";
        AppPrefKeys.putString(OwnApplicationLike.getOauthApplicationContext(), key, timestamp);
    }
}
