// Stand-in for Umeng share's UMWeb: a web page to share, with its title, description and thumbnail.
package com.umeng.socialize.media;

public class UMWeb implements UMediaObject {
    public UMWeb(String url) {
    }

    public void setTitle(String title) {
    }

    public void setDescription(String description) {
    }

    public void setThumb(UMImage thumb) {
    }
}
