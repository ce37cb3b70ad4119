/*
 * Keeps the current user's permission codes in preferences as one comma-separated string, under a
 * key that includes the user id. savePurviews writes the string and hasPurview reads it.
 * fetchPurviews sends request 61 and saves the reply on success. courseKey maps a course type to
 * the code that hasPurview looks for.
 */
package com.pelbelor.fep.aphone.config;

import android.text.TextUtils;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.entity.UserPurviewEntity;
import com.pelbelor.fep.aphone.util.AppPrefKeys;

import java.util.Arrays;
import java.util.List;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;

/**
 * 课程权限（购买门槛）：用户持有哪些权限码，来自 pay.member.getusernewpurviewinfo（请求 61）的回复，
 * 按用户保存在本地。没有回复数据时什么权限都没有。
 */
public class CoursePurview {

    private static final String PURVIEW_KEY = "KEY_COURSE_PURVIEW_";

    /**
     * 保存请求 61 回复的权限列表（List&lt;UserPurviewEntity&gt;），替换当前用户之前保存的
     */
    public static void savePurviews(List purviews) {
        // Example: codes A and B are saved as "A,B,". split drops the trailing empty piece when
        // reading.
        StringBuilder codes = new StringBuilder();
        if (purviews != null) {
            for (Object purview : purviews) {
                String code = ((UserPurviewEntity) purview).code;
                // Empty or null codes are skipped, so they never match.
                if (!TextUtils.isEmpty(code)) {
                    codes.append(code).append(',');
                }
            }
        }
        // A null list still overwrites the saved string with "", which removes every permission.
        AppPrefKeys.putString(OwnApplicationLike.getOauthApplicationContext(), prefKey(), codes.toString());
    }

    public static boolean hasPurview(String key) {
        String codes = AppPrefKeys.getString(OwnApplicationLike.getOauthApplicationContext(), prefKey());
        // Codes must match exactly, so "ZHL_EXPAND_COURSE" does not grant "ZHL_EXPAND_COURSE_14".
        // An empty key is always false.
        return !TextUtils.isEmpty(key) && !TextUtils.isEmpty(codes) && Arrays.asList(codes.split(",")).contains(key);
    }

    /**
     * 课程类型（course_type）对应的权限是否持有
     */
    public static boolean isCourseEnabled(int courseType) {
        return hasPurview(courseKey(courseType));
    }

    /**
     * 拓展系列课程（服务端下发的 series_type）的权限码
     */
    public static String getExtendCourseKey(int courseType) {
        return "ZHL_EXPAND_COURSE_" + courseType;
    }

    /**
     * 按当前用户的年级、册别重新获取权限
     */
    public static void fetchPurviews() {
        UserEntity user = OwnApplicationLike.getUserInfo();
        // Grade and volume come from the cached user info at the time of the call.
        RequestSender.send(RequestFactory.create(61, user.grade_id, user.volume), new RequestCallback() {
            @Override
            public void onSuccess(Request request, Response response) {
                if (response.isSuccess()) {
                    // On failure, or on a reply that is not successful, the codes already saved
                    // stay unchanged.
                    savePurviews((List) response.getData());
                }
            }

            @Override
            public void onFailure(Request request, String message) {
            }
        });
    }

    private static String courseKey(int courseType) {
        switch (courseType) {
            case 1:
                return "ZHL_EARLY_READING";
            case 2:
                return "ZHL_STUDY_BEFORE_CLASS";
            case 3:
                return "ZHL_CONSOLIDATE_AFTER_CLASS";
            case 4:
                return "ZHL_READING_TRAINING";
            case 5:
                return "ZHL_GRAMMAR_TRAINING";
            case 6:
                return "ZHL_LISTENING_TRAINING";
            case 8:
                return "ZHL_XIAOSHENGCHU";
            case 9:
                return "ZHL_EXPAND_COURSE";
            case 10:
                return "ZHL_BEI_WORD";
            default:
                // Types without a case of their own, such as 7 or 14, fall back to the extend
                // form; 14 gives "ZHL_EXPAND_COURSE_14".
                return getExtendCourseKey(courseType);
        }
    }

    private static String prefKey() {
        // The user id is part of the key, so each logged-in user reads and writes a separate set
        // of codes.
        return PURVIEW_KEY + OwnApplicationLike.getUserId();
    }
}
