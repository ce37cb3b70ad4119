/*
 * Shows one of seven fixed web pages picked by the PageType code in the Intent, under a title bar
 * whose text starts from that code and then follows the page's own title. The ProgressWebView
 * listener updates the title and a one-shot right-button link that onClick loads. Each time a page
 * finishes loading for code 2, the page gets the current user id through a JavaScript call. Back
 * navigation walks page history before closing, and the lifecycle methods pass pause, resume,
 * stop, destroy and activity results on to the web view.
 */
package com.pelbelor.fep.aphone.activity.discover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.socialize.UMShareAPI;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.config.PageType;
import com.pelbelor.fep.aphone.fragment.home.OralTaskDialogFragment;
import com.pelbelor.fep.aphone.ui.ProgressWebView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

public class WebViewActivity extends ForegroundStatActivity {
    @ViewInject(R.id.rl_title)
    private RelativeLayout mRlTitle;

    @ViewInject(R.id.tv_back)
    private android.widget.TextView mTvBack;

    @ViewInject(R.id.tv_title)
    private android.widget.TextView mTvTitle;

    @ViewInject(R.id.iv_close)
    private View mIvClose;

    @ViewInject(R.id.web_view)
    private ProgressWebView mWebView;

    @ViewInject(R.id.tv_RightTitle)
    TextView mTvRightTitle;

    private int mDiscoverType;
    private String mRightLoadURL;

    /**
     * Adds no FLAG_ACTIVITY_NEW_TASK, so it relies on the caller passing an activity context.
     */
    public static void startWithType(Context context, PageType type) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discover_main_ft);
        // Must precede both init methods, which dereference the injected views.
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        mTvBack.setOnClickListener(this);
        mWebView.setOnErrorExitActivity(this);
        mIvClose.setOnClickListener(this);
        mTvRightTitle.setOnClickListener(this);
        mWebView.setProgressWebViewListener(new ProgressWebView.ProgressWebViewListener() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every finished page load, so code 2 gets loadData again after each
                // navigation inside it.
                callJsLoadData();
            }

            @Override
            public void onTitleChanged(WebView view, String content) {
                if (!CommonUtils.isBlank(content)) {
                    mTvTitle.setText(content);

                }
            }

            @Override
            public void onRightTitleAdded(WebView view, String content, String rightHrefUrl) {
                // An empty label hides the button; the link is stored even then and is only used
                // if the button is shown and tapped.
                if (!TextUtils.isEmpty(content)) {
                    mTvRightTitle.setText(content);

                    mTvRightTitle.setVisibility(View.VISIBLE);
                } else {
                    mTvRightTitle.setText("");

                    mTvRightTitle.setVisibility(View.GONE);
                }
                mRightLoadURL = rightHrefUrl;
            }

            @Override
            public void onShowAppTask() {
                OralTaskDialogFragment orderFragment = new OralTaskDialogFragment();
                orderFragment.showWithTitle(WebViewActivity.this, "今日任务");
            }
        });
    }

    @Override
    public void initComponentValue() {
        mIvClose.setVisibility(View.INVISIBLE);

        // The type extra must be present, since it is cast and read directly; a code outside 1 to
        // 7 leaves the fixed title unset and loads no page.
        mDiscoverType = ((PageType) getIntent().getSerializableExtra("type")).code;
        mRlTitle.setVisibility(View.VISIBLE);
        // The fixed title shown here can later be replaced by onTitleChanged once the page reports
        // a non-blank title.
        switch (mDiscoverType) {
            case 1:
                mTvTitle.setText("活动");
                mWebView.loadPage("https://learner.portal.example/find/discover.html");
                break;
            case 2:
                mTvTitle.setText("学习报告");
                mWebView.loadPage("https://guardian.portal.example/report-student.html");
                break;
            case 3:
                mTvTitle.setText("智慧币");
                mWebView.loadPage("https://learner.portal.example/coins/coins.html");
                break;
            case 4:
                mTvTitle.setText("智慧币商城");
                mWebView.loadPage("https://learner.portal.example/mall/mall.html");
                break;
            case 5:
                mTvTitle.setText("使用帮助");
                mWebView.loadPage("https://learner.portal.example/help/help.html");
                break;
            case 6:
                mTvTitle.setText("在线客服");
                mWebView.loadPage("https://learner.portal.example/feedback/feedback.html");
                break;
            case 7:
                mTvTitle.setText("关于");
                mWebView.loadPage("https://learner.portal.example/about/about.html");
                break;
        }
    }

    /**
     * For code 2 it builds javascript:loadData(userId); for example user id 42 gives
     * javascript:loadData(42). Every other code sends nothing.
     */
    private void callJsLoadData() {
        switch (mDiscoverType) {
            case 2:
                StringBuilder sb = new StringBuilder();
                sb.append("javascript:loadData(")
                        .append(OwnApplicationLike.getUserId())
                        .append(")");
                mWebView.loadUrl(sb.toString());
                break;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT > 11) {
            if (mWebView != null) mWebView.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mWebView != null) {
            mWebView.stopAudio();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            mWebView.destroy();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                // With history, goes back and reveals the close button for a one-tap exit; without
                // history it finishes.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    mIvClose.setVisibility(View.VISIBLE);
                } else {
                    finish();
                }
                break;
            case R.id.iv_close:
                finish();
                break;
            case R.id.tv_RightTitle:
                // The link is used once: after loading it the button hides and the link is cleared
                // until the page supplies another.
                if (!TextUtils.isEmpty(mRightLoadURL)) {
                    mWebView.loadUrl(mRightLoadURL);
                    mTvRightTitle.setVisibility(View.GONE);

                    mRightLoadURL = null;
                }
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // Page history is used first, and only then does the default back behaviour close the
        // activity.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            mIvClose.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT > 11) {
            if (mWebView != null) mWebView.onResume();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the share SDK and then to the web view, whatever its request code.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (mWebView != null) {
            mWebView.onActivityResult(requestCode, resultCode, data);
        }

    }

}
