// Stand-in for Umeng share's UMShareAPI: behaves as a device without the QQ and WeChat apps, so a third-party
// sign-in starts and then fails with "not installed", unless a test has set the next sign-in's answer itself with
// setNextSignIn; no network is used.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private static final UMShareAPI INSTANCE = new UMShareAPI();
    private static Map<String, String> nextSignIn;

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    public void setShareConfig(UMShareConfig config) {
    }

    /** For tests only: the next sign-in succeeds with this user, as Umeng's user info map gives it (unset: not installed). */
    public static synchronized void setNextSignIn(String uid, String name, String iconUrl) {
        Map<String, String> data = new HashMap<>();
        data.put("uid", uid);
        data.put("openid", uid);
        data.put("unionid", uid);
        data.put("name", name);
        data.put("iconurl", iconUrl);
        data.put("gender", "");
        data.put("accessToken", "");
        data.put("refreshToken", "");
        data.put("expiration", "0");
        nextSignIn = data;
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        Map<String, String> data;
        synchronized (UMShareAPI.class) {
            data = nextSignIn;
            nextSignIn = null;
        }
        listener.onStart(platform);
        if (data != null) {
            listener.onComplete(platform, 2, data);
        } else {
            listener.onError(platform, 0, new Throwable(platform + " app is not installed"));
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
    }
}
