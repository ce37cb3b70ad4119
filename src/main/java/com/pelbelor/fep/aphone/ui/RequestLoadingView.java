/*
 * Switches one overlay between three states: a loading panel with an animated image and text, a
 * tip panel with an optional retry button, or fully hidden. init must run after the child views
 * exist and before any other method, because every show and hide call uses the views it looks up.
 * Retry clicks go straight to the listener passed to init.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

/**
 * Desc:网络请求loading、重试、无数据缺省页。
 */
public class RequestLoadingView extends RelativeLayout {

    private static final int DEFAULT_DELAY = 100;
    private View loadingView;
    private View emptyView;
    private TextView tipText;
    private TextView loadingText;
    private TextView retryButton;
    private SimpleDraweeView loadingImage;

    public RequestLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Finds the children by id inside this layout, so it must run after they are inflated. A null
     * listener throws only when retry is clicked.
     */
    public void init(final OnRetryListener listener) {
        loadingView = findViewById(R.id.ll_loading);
        emptyView = findViewById(R.id.ll_empty);
        tipText = (TextView) findViewById(R.id.tv_tip);
        loadingText = (TextView) findViewById(R.id.tv_loading);
        retryButton = (TextView) findViewById(R.id.tv_retry);

        loadingImage = (SimpleDraweeView) findViewById(R.id.sdv_request_loading);
        // Builds a Fresco controller for a bundled drawable with auto-play turned on, so the
        // loading image animates as soon as it is visible.
        AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder().
                setUri(ImageLoader.getResourceUri(R.drawable.request_loading)).
                setAutoPlayAnimations(true).build();
        loadingImage.setController(draweeController);


        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRetry();
            }

        });
    }

    public void showTip(String text) {
        this.setVisibility(VISIBLE);
        loadingView.setVisibility(GONE);

        emptyView.setVisibility(VISIBLE);
        retryButton.setVisibility(VISIBLE);
        tipText.setText(text);
    }

    /**
     * showTip sets the visibility again; this method only adds a fixed failure message.
     */
    public void showRequestFailed() {
        this.setVisibility(VISIBLE);

        showTip("数据请求失败，请重试");
    }


    /**
     * A null or empty list shows the tip panel without a retry button, and a null emptyHitText
     * keeps the text last set; any non-empty list hides the whole view.
     */
    public <T> void updateEmptyState(List<T> list, String emptyHitText) {
        loadingView.setVisibility(GONE);

        if (list == null || list.size() == 0) {
            this.setVisibility(VISIBLE);

            emptyView.setVisibility(VISIBLE);

            retryButton.setVisibility(GONE);

            if (emptyHitText != null)
                tipText.setText(emptyHitText);
        } else {
            this.setVisibility(GONE);

            retryButton.setVisibility(GONE);
            emptyView.setVisibility(GONE);
        }
    }

    public void hideAll() {
        this.setVisibility(GONE);

        loadingView.setVisibility(GONE);
        retryButton.setVisibility(GONE);
        emptyView.setVisibility(GONE);
    }


    /**
     * Leaves the retry button's visibility as it was.
     */
    public void showLoading(String text) {
        this.setVisibility(VISIBLE);
        loadingView.setVisibility(VISIBLE);
        emptyView.setVisibility(GONE);

        loadingText.setText(text);
    }

    public void setRetryButtonText(CharSequence text) {
        retryButton.setText(text);
    }


    public void showLoadingDefault() {
        showLoading("数据加载中，请稍候...");
    }


    /**
     * Called on the UI thread once for each click on the retry button.
     */
    public interface OnRetryListener {
        public void onRetry();
    }
}
