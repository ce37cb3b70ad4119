// Stand-in for Qiyu (Unicorn) customer service: there is no service host here, so no service window opens. It keeps
// what the app asked for so a run can see it: the options and user info the app built from its user, and the title
// and consult source of the last service window asked for. Staff messages come only from a test (receiveMessages),
// as the host would deliver them: the unread count rises, listeners are told, and where the options ask for it a
// status-bar notification opens the options' entrance screen; asking for the window reads them (unread back to 0).
package com.qiyukf.unicorn.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Unicorn {
    /** The extra the service's notification opens its entrance screen with */
    public static final String NOTIFY_EXTRA = "com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN";

    private static Context appContext;
    private static YSFOptions options;
    private static YSFUserInfo userInfo;
    private static final List<UnreadCountChangeListener> listeners = new ArrayList<>();
    private static int unreadCount;
    private static String openedTitle;
    private static ConsultSource openedSource;

    public static boolean init(Context context, String appKey, YSFOptions options, UnicornImageLoader imageLoader) {
        appContext = context.getApplicationContext();
        Unicorn.options = options;
        userInfo = null;
        listeners.clear();
        unreadCount = 0;
        openedTitle = null;
        openedSource = null;
        return true;
    }

    public static void updateOptions(YSFOptions options) {
        Unicorn.options = options;
    }

    public static boolean setUserInfo(YSFUserInfo userInfo) {
        Unicorn.userInfo = userInfo;
        return true;
    }

    public static void logout() {
        userInfo = null;
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        Log.i("Unicorn", "customer service window asked for (no host here): " + title);
        openedTitle = title;
        openedSource = source;
        setUnreadCount(0);
    }

    public static void addUnreadCountChangeListener(UnreadCountChangeListener listener, boolean add) {
        if (add) {
            listeners.add(listener);
        } else {
            listeners.remove(listener);
        }
    }

    public static int getUnreadCount() {
        return unreadCount;
    }

    /** For tests, as the service host: staff send this many messages. */
    public static void receiveMessages(int count) {
        setUnreadCount(unreadCount + count);
        StatusBarNotificationConfig config = options == null ? null : options.statusBarNotificationConfig;
        if (config != null && config.notificationEntrance != null) {
            Intent open = new Intent(appContext, config.notificationEntrance).putExtra(NOTIFY_EXTRA, unreadCount)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("unicorn", "客服", NotificationManager.IMPORTANCE_DEFAULT));
            manager.notify(0x59f, new Notification.Builder(appContext, "unicorn").setContentTitle(config.contentTitle)
                    .setSmallIcon(android.R.drawable.stat_notify_chat).setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(appContext, 0, open,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
        }
    }

    /** The title of the last service window the app asked for, or null */
    public static String getOpenedTitle() {
        return openedTitle;
    }

    /** The consult source of the last service window the app asked for, or null */
    public static ConsultSource getOpenedSource() {
        return openedSource;
    }

    /** The user info the app gave the service, or null */
    public static YSFUserInfo getUserInfo() {
        return userInfo;
    }

    private static void setUnreadCount(int count) {
        unreadCount = count;
        for (UnreadCountChangeListener listener : new ArrayList<>(listeners)) {
            listener.onUnreadCountChange(count);
        }
    }
}
