/*
 * Keeps the push on/off flag and the push alias in app preferences, where PushReceiver reads them
 * before it handles a notification.
 */
package com.pelbelor.fep.aphone.broadcast;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.util.AppPrefKeys;

/**
 * 推送注册：打开推送、把推送别名绑定到登录用户，退出登录时解绑；PushReceiver 只在绑定了用户时处理推送
 */
public class BroadcastSender {
    static final String PUSH_STATE_KEY = "KEY_PUSH_STATE";
    static final String PUSH_ALIAS_KEY = "KEY_PUSH_ALIAS";

    public static void register() {
        AppPrefKeys.putBoolean(OwnApplicationLike.getOauthApplicationContext(), PUSH_STATE_KEY, true);
    }

    /**
     * This overload only stores the alias and leaves the on/off flag as it is.
     */
    public static void register(String userId) {
        AppPrefKeys.putString(OwnApplicationLike.getOauthApplicationContext(), PUSH_ALIAS_KEY, userId);
    }

    public static void onUserLogout(String userId) {
        // Clears the alias only when it belongs to the user logging out, but turns the flag off in
        // every case. A null userId throws here.
        if (userId.equals(AppPrefKeys.getString(OwnApplicationLike.getOauthApplicationContext(), PUSH_ALIAS_KEY))) {
            AppPrefKeys.putString(OwnApplicationLike.getOauthApplicationContext(), PUSH_ALIAS_KEY, "");
        }
        AppPrefKeys.putBoolean(OwnApplicationLike.getOauthApplicationContext(), PUSH_STATE_KEY, false);
    }
}
