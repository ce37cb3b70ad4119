// Stand-in for Umeng share's ShareAction: behaves as a device without the QQ and WeChat apps: share() starts and
// then fails with "not installed", unless a test has made the next share succeed itself (setNextShareSucceeds);
// open() lists the platforms to pick from, and a pick shares the same way. Each share keeps its platform and what it
// handed over (a UMWeb's URL, title, text and thumbnail, or a UMImage) so a run can see it; no network is used.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMediaObject;

import java.util.Arrays;
import java.util.List;

public class ShareAction {
    /** The platforms whose contents ShareHelper lists in setContentList, in its order */
    private static final List<SHARE_MEDIA> CONTENT_ORDER =
            Arrays.asList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
    private static SHARE_MEDIA sharedPlatform;
    private static UMediaObject sharedMedia;
    private static boolean nextShareSucceeds;

    private final Activity activity;
    private SHARE_MEDIA platform;
    private SHARE_MEDIA[] displayList = SHARE_MEDIA.values();
    private UMShareListener callback;
    private ShareContent[] contents = new ShareContent[0];
    private UMediaObject media;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    /** For tests only: the next share succeeds, as if the platform's app were there (unset: not installed). */
    public static synchronized void setNextShareSucceeds() {
        nextShareSucceeds = true;
    }

    /** The platform of the last share, or null */
    public static synchronized SHARE_MEDIA getSharedPlatform() {
        return sharedPlatform;
    }

    /** What the last share handed over, or null */
    public static synchronized UMediaObject getSharedMedia() {
        return sharedMedia;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        this.displayList = platforms;
        return this;
    }

    /** One content for every platform, or one per platform in CONTENT_ORDER's order */
    public ShareAction setContentList(ShareContent... contents) {
        this.contents = contents;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.callback = listener;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMediaObject media) {
        this.media = media;
        return this;
    }

    public void share() {
        boolean succeeds;
        synchronized (ShareAction.class) {
            int i = CONTENT_ORDER.indexOf(platform);
            ShareContent content = i >= 0 && i < contents.length ? contents[i] : contents.length > 0 ? contents[0] : null;
            sharedPlatform = platform;
            sharedMedia = media != null ? media : content != null ? content.mMedia : null;
            succeeds = nextShareSucceeds;
            nextShareSucceeds = false;
        }
        if (callback != null) {
            callback.onStart(platform);
            if (succeeds) {
                callback.onResult(platform);
            } else {
                callback.onError(platform, new Throwable(platform + " app is not installed"));
            }
        }
    }

    public void open() {
        String[] names = new String[displayList.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = displayList[i].name();
        }
        new AlertDialog.Builder(activity).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setPlatform(displayList[which]).share();
            }
        }).show();
    }
}
