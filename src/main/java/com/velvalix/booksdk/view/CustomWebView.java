/*
 * A WebView that reports each scroll step to one optional callback as a change in position, and
 * sets its cache mode directly on the view.
 */
package com.velvalix.booksdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 可监听滚动的 WebView
 */
public class CustomWebView extends WebView {
    private OnScrollChangedCallback onScrollChangedCallback;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        onScrollChangedCallback = callback;
    }

    public void setCacheMode(int mode) {
        getSettings().setCacheMode(mode);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedCallback != null) {
            // Passes the change since the previous position, not absolute offsets: moving from
            // t=100 to t=130 gives dy=30, and scrolling back up gives negative values.
            onScrollChangedCallback.onScroll(l - oldl, t - oldt);
        }
    }

    public interface OnScrollChangedCallback {
        void onScroll(int dx, int dy);
    }
}
