// Stand-in for Umeng share's ShareContent: the media shared to one platform.
package com.umeng.socialize;

import com.umeng.socialize.media.UMediaObject;

public class ShareContent {
    public UMediaObject mMedia;
}
