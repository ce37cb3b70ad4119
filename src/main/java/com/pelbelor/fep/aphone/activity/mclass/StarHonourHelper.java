/*
 * Opens a web view on the star-honour page, passing the logged-in user's id as `lid` and the given
 * `uid` as query parameters.
 */
package com.pelbelor.fep.aphone.activity.mclass;

import android.content.Context;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;

public class StarHonourHelper {
    public static void openStarHonour(Context context, long uid){
        CommonWebViewActivity.start(context, "https://parent-portal.example/star-honour.html?lid=" + OwnApplicationLike.getUserId() + "&uid=" + uid, true);
    }
}
