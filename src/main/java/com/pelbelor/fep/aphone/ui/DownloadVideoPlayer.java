/*
 * Wraps a JCVideoPlayerStandard in a FrameLayout together with a download overlay that holds a
 * round progress bar and a text label. The constructor inflates the layout and injects its views.
 * Callers typically call setUp, show the overlay while content loads, feed percentages through
 * setProgress and finally call startPlayback, which removes the overlay before starting the video.
 * The downloading flag is the only shared state tying the overlay methods to startPlayback.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.ui.normal.RoundProgressBar;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

/**
 * 视频播放视图
 */
public class DownloadVideoPlayer extends FrameLayout {
    private Context context;
    private boolean downloading = false;
    private boolean progressTextVisible = true;

    @ViewInject(R.id.jc_video_player)
    JCVideoPlayerStandard player;

    @ViewInject(R.id.rl_download)
    RelativeLayout downloadLayout;

    @ViewInject(R.id.rpb_download)
    RoundProgressBar progressBar;

    @ViewInject(R.id.tv_download)
    TextView progressText;

    public DownloadVideoPlayer(@NonNull Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public DownloadVideoPlayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public DownloadVideoPlayer(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        // 加载布局
        LayoutInflater.from(context).inflate(R.layout.download_video_player, this, true);
        // Injection fills the @ViewInject fields from the just-inflated layout, so it must run
        // after inflate and before initProgress, which already touches progressBar.
        ViewUtils.inject(this);
        // 初始化
        initProgress();
        // 初始化其它视图
        initLayoutHooks();
    }

    private void initLayoutHooks() {

    }

    private void initProgress() {
        // A max of 100 lets setProgress take a plain percentage; for example 45 fills 45/100 of
        // the ring and the label shows 45%.
        setMax(100);
    }

    public void setThumbImageURI(Uri uri) {
        player.thumbImageView.setImageURI(uri);
    }

    public void setUp(String url, int screen, Object... objects) {
        player.setUp(url, screen, objects);
    }

    public void startPlayback() {
        // Hides the overlay only when showDownloading set the flag, so without a prior download
        // the start button state is left as it is.
        if (downloading) {
            hideDownloading();
        }

        player.startVideo();
    }

    public void showDownloading() {
        downloadLayout.setVisibility(View.VISIBLE);
        // While the overlay is up the start button is removed and the thumbnail ignores taps, so
        // playback begins only through startPlayback or after hideDownloading.
        player.startButton.setVisibility(View.GONE);
        player.thumbImageView.setClickable(false);

        downloading = true;
    }

    public void hideDownloading() {
        downloadLayout.setVisibility(View.GONE);
        player.startButton.setVisibility(View.VISIBLE);
        player.thumbImageView.setClickable(true);

        downloading = false;
    }

    public void setProgress(int progress) {
        // When the label is turned off the text keeps whatever it last showed; the bar below is
        // still updated.
        if (progressTextVisible) {
            String text = "<font color=\"#FFFFFF\">加载中</font><br/><font color=\"#35d370\">" + String.valueOf(progress) + "%</font>";
            progressText.setText(Html.fromHtml(text));
        } 

        progressBar.setProgress(progress);
    }

    public void setMax(int max) {
        progressBar.setMax(max);
    }

    public void setProgressTextVisible(boolean visible) {
        // Only controls whether setProgress rewrites the label; it does not change the label's
        // visibility.
        this.progressTextVisible = visible;
    }

    public JCVideoPlayerStandard getPlayer() {
        return player;
    }

    public void setOnMediaPlayerStatusChangedListener(JCVideoPlayer.OnMediaPlayerStatusChangedListener onMediaPlayerStatusChangedListener) {
        player.setOnMediaPlayerStatusChangedListener(onMediaPlayerStatusChangedListener);
    }
}
