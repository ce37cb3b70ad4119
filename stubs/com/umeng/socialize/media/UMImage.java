// Stand-in for Umeng share's UMImage: an image to share, from a url, bytes or a drawable resource; a url is kept for
// a run to read.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage implements UMediaObject {
    private String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }

    public UMImage(Context context, byte[] data) {
    }

    public UMImage(Context context, int drawableRes) {
    }

    /** The image's url, or null when it was given as bytes or a resource */
    public String getUrl() {
        return url;
    }
}
