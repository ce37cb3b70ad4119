// Stand-in for Umeng share's PlatformConfig: takes the platforms' app keys; nothing is sent anywhere.
package com.umeng.socialize;

public class PlatformConfig {
    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setQQZone(String appId, String appKey) {
    }

    public static void setSinaWeibo(String appId, String appKey, String redirectUrl) {
    }
}
