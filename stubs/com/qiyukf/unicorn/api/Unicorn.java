// Stand-in for Qiyu (Unicorn) customer service: there is no service host here, so the service window does not
// open, no message ever arrives (the unread count stays 0, so listeners are never called) and the options and
// user info go nowhere.
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.util.Log;

public class Unicorn {

    public static boolean init(Context context, String appKey, YSFOptions options, UnicornImageLoader imageLoader) {
        return true;
    }

    public static void updateOptions(YSFOptions options) {
    }

    public static boolean setUserInfo(YSFUserInfo userInfo) {
        return true;
    }

    public static void logout() {
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        Log.i("Unicorn", "customer service is not available: " + title);
    }

    public static void addUnreadCountChangeListener(UnreadCountChangeListener listener, boolean add) {
    }

    public static int getUnreadCount() {
        return 0;
    }
}
