/*
 * Signs in through QQ or WeChat with Umeng's getPlatformInfo and turns the returned user map into
 * a ThirdPartyInfo for a LoginListener. The helper holds the activity, the listener and optional
 * per-platform extra strings, all fixed at construction. The extra for the platform that answered
 * is attached to the result. release() frees UMShareAPI for the activity and drops the listener,
 * so later callbacks are ignored.
 */
package zhl.common.share;

import android.app.Activity;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import zhl.common.base.BaseActivity;
import zhl.common.utils.Logger;

/**
 * 第三方登录 Helper
 *
 */
public class ThirdPartyLoginHelper {
    /**
     * Must be a BaseActivity, because the start callback casts it to hide the loading dialog.
     */
    private Activity activity;
    private LoginListener listener;
    /**
     * These stay null when the two-argument constructor is used, so info.extra is then null.
     */
    private String qqExtra, weixinExtra;

    public ThirdPartyLoginHelper(Activity activity, LoginListener listener) {
        this.activity = activity;
        this.listener = listener;

    }

    /**
     * @param qqExtra     QQ 自定义参数
     * @param weixinExtra 微信自定义参数
     */
    public ThirdPartyLoginHelper(Activity activity, LoginListener listener, String qqExtra, String weixinExtra) {
        this.activity = activity;
        this.listener = listener;
        this.qqExtra = qqExtra;
        this.weixinExtra = weixinExtra;
    }


    /**
     * @param shareResult 授权登录第三方平台 (qq|weChat)
     */
    public void login(final SHARE_MEDIA shareResult) {
        // The call is asynchronous; the outcome arrives only through the callback methods below.
        UMShareAPI.get(activity).getPlatformInfo(activity, shareResult, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
                // Hides the loading dialog as soon as authorization starts; a non-BaseActivity
                // here throws ClassCastException.
                Logger.log("ThreeLoginHelp onStart：  授权开始回调");
                ((BaseActivity) activity).hideLoadingDialog();
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                Logger.log("ThreeLoginHelp onComplete：  完成   ");
                logMap(data);
                ThirdPartyInfo info = new ThirdPartyInfo();
                // The open id is read from a different key for each platform: "uid" for QQ,
                // "openid" for WeChat. Any other platform leaves openId and extra unset.
                switch (platform) {
                    case QQ:
                        info.openId = data.get("uid");
                        info.extra = qqExtra;
                        break;
                    case WEIXIN:
                        info.openId = data.get("openid");
                        info.extra = weixinExtra;
                        break;
                }
                // The remaining fields are read with the same keys whichever platform answered.
                info.unionId = data.get("unionid");
                info.accessToken = data.get("accessToken");
                info.refreshToken = data.get("refreshToken");
                // expiration arrives as text and is parsed to a long.
                info.expiration = Long.valueOf(data.get("expiration"));
                info.name = data.get("name");

                info.city = data.get("city");
                info.name = data.get("name");
                info.province = data.get("province");
                info.country = data.get("country");
                // Gender text "男" maps to 1, "女" maps to 2, and any other value maps to 0.
                switch (data.get("gender")) {
                    case "男":
                        info.gender = 1;
                        break;
                    case "女":
                        info.gender = 2;
                        break;
                    default:
                        info.gender = 0;
                }
                info.iconUrl = data.get("iconurl");
                // After release() the listener is null, so a late result is dropped.
                if (listener != null) {
                    listener.onSuccess(platform, info);
                }
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                Logger.log("ThreeLoginHelp onError：  错误码：" + action);
                if (listener != null) {
                    listener.onError();
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                Logger.log("ThreeLoginHelp onCancel");
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    /**
     * Logs each key and value on its own line.
     */
    private void logMap(Map<String, String> data) {
        for (String key : data.keySet()) {
            Logger.log(key + ":  " + data.get(key));
        }

    }

    /**
     * 释放资源
     */
    public void release() {
        // Also clears the listener, so the pending callbacks above stop reporting to the caller.
        UMShareAPI.get(activity).release();
        if (listener != null) {
            listener = null;
        }
    }

    /**
     * onError and onCancel carry no platform or error details; only onSuccess receives data.
     */
    public interface LoginListener {
        void onSuccess(SHARE_MEDIA shareResult, ThirdPartyInfo info);

        void onCancel();

        void onError();
    }
}
