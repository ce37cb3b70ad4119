// Stand-in for Umeng share's UMImage: an image to share, from a url, bytes or a drawable resource.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage implements UMediaObject {
    public UMImage(Context context, String url) {
    }

    public UMImage(Context context, byte[] data) {
    }

    public UMImage(Context context, int drawableRes) {
    }
}
