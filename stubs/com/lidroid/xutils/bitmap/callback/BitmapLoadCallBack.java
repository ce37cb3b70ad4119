// Small replacement of xUtils 2 (not served by any registry here): told on the main thread how a BitmapUtils.display went.
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

public abstract class BitmapLoadCallBack<T extends View> {

    /** before the memory cache is looked at */
    public void onPreLoad(T container, String uri, BitmapDisplayConfig config) {
    }

    /** when the bitmap has to be read from disk or from the network */
    public void onLoadStarted(T container, String uri, BitmapDisplayConfig config) {
    }

    public abstract void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from);

    /** drawable: the configured load-failed image, or null */
    public abstract void onLoadFailed(T container, String uri, Drawable drawable);
}
