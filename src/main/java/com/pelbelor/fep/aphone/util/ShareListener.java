/*
 * Adapter for UMShareListener that ignores the cancel and error callbacks, so subclasses need
 * implement only onResult.
 */
package com.pelbelor.fep.aphone.util;

import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class ShareListener implements UMShareListener {
    @Override
    public void onCancel(SHARE_MEDIA platform) {
    }

    @Override
    public void onError(SHARE_MEDIA platform, Throwable throwable) {
    }

    @Override
    public abstract void onResult(SHARE_MEDIA platform);
}
