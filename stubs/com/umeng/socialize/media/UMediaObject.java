// Stand-in for Umeng share's UMediaObject: what can be shared (an image or a web page).
package com.umeng.socialize.media;

public interface UMediaObject {
}
