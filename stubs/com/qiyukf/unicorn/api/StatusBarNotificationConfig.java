// Stand-in for Qiyu's StatusBarNotificationConfig: how new service messages are notified.
package com.qiyukf.unicorn.api;

public class StatusBarNotificationConfig {
    public String contentTitle;
    public Class<? extends android.app.Activity> notificationEntrance;
}
