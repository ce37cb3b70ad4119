/*
 * Holds the app ids and keys used for QQ and WeChat as compile-time constants.
 */
package com.pelbelor.fep.aphone.config;

/**
 * 第三方平台（QQ、微信分享与登录）的应用 key，占位值
 */
public class ThirdPartyKeys {
    public static final String qqAppId = "YOUR_QQ_APP_ID";
    public static final String qqAppKey = "YOUR_QQ_APP_KEY";
    public static final String wxAppId = "YOUR_WX_APP_ID";
    public static final String wxAppSecret = "YOUR_WX_APP_SECRET";
}
