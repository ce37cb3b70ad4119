/*
 * Shows the web page whose URL arrives in the launching Intent, under an optional title bar whose
 * back, close and right-hand buttons drive page history and extra actions. The page listener
 * writes the title, the right-button label and the right-button link into fields that onClick
 * later reads. FullscreenChromeClient swaps the web view for a landscape full-screen video
 * container. It also sends file-chooser requests to AvatarPicker, whose getPhoto or cancel answers
 * the pending web callback. KeyboardAdjuster resizes the content for the soft keyboard and is
 * paused during full-screen video, and SlotEvents from the EventBus are stored and sent to the
 * page on the next resume.
 */
package com.pelbelor.fep.aphone.activity.discover;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.qiyukf.unicorn.api.Unicorn;
import com.umeng.socialize.UMShareAPI;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.event.LoginEvent;
import com.pelbelor.fep.aphone.event.SlotEvent;
import com.pelbelor.fep.aphone.entity.UploadAvatarEntity;
import com.pelbelor.fep.aphone.fragment.home.OralTaskDialogFragment;
import com.pelbelor.fep.aphone.ui.ProgressWebView;
import com.pelbelor.fep.aphone.util.AvatarPicker;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.UnicornUtils;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseActivity;
import zhl.common.utils.Logger;

public class CommonWebViewActivity extends ForegroundStatActivity implements AvatarPicker.AvatarCallback {
    @ViewInject(R.id.rl_title)
    private RelativeLayout mRlTitle;

    @ViewInject(R.id.tv_back)
    private TextView mTvBack;

    @ViewInject(R.id.tv_title)
    private TextView mTvTitle;

    @ViewInject(R.id.iv_close)
    private View mIvClose;

    @ViewInject(R.id.web_view)
    private ProgressWebView mWebView;

    @ViewInject(R.id.tv_RightTitle)
    TextView mTvRightTitle;

    @ViewInject(R.id.video_fullView)
    private FrameLayout mVideoFullView;

    /**
     * Kept so hideCustomView can leave full-screen through the same client that entered it.
     */
    private FullscreenChromeClient myWebChromeClient;
    /**
     * Non-null only while a full-screen view from the page sits in mVideoFullView; inCustomView
     * tests just this.
     */
    private View xCustomView;
    private WebChromeClient.CustomViewCallback xCustomViewCallback;

    /**
     * Set once from the Intent in initComponentValue, with null turned into an empty string, so
     * the equals checks in the listener and onClick have a non-null receiver.
     */
    private String url;

    //selected image
    private ValueCallback<Uri[]> mFilePathCallback;
    private AvatarPicker mGetPhotoUtil;
    /**
     * Pending callback from the openFileChooser path; getPhoto uses it below Lollipop, and cancel
     * uses it whenever the Lollipop callback is not taken.
     */
    private ValueCallback<Uri> mValueCallback4_4;
    private KeyboardAdjuster mKeyboardHeightAdapter;

    private static final int FILE_CHOOSER_RESULT_CODE = 303;
    /**
     * Target of the right title button, set by onRightTitleAdded and cleared after one use in
     * onClick, so a second tap does nothing until the page supplies a new link.
     */
    private String mRightLoadURL;

    /**
     * Last SlotEvent with slot 100 from the EventBus, held until onResume pushes its score, rank
     * and count into the page and resets it to null.
     */
    private SlotEvent mOrchard;

    /**
     * Packs the extras that initComponentValue reads; a context that is not a BaseActivity gets
     * FLAG_ACTIVITY_NEW_TASK, which Android needs when an activity is started from a non-activity
     * context.
     */
    public static void start(Context context, String url, boolean needNavigation) {
        Intent intent = new Intent(context, CommonWebViewActivity.class);
        intent.putExtra("URL", url);
        intent.putExtra("NEED_NAVIGATION", needNavigation);
        if (!(context instanceof BaseActivity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_webview_activity);
        // Injection must come before both init methods, because they dereference the @ViewInject
        // fields.
        ViewUtils.inject(this);
        // Paired with the unregister in onDestroy, so the onEventMainThread handlers only run
        // while this activity exists.
        EventBus.getDefault().register(this);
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

            }

            @Override
            public void onTitleChanged(WebView view, String content) {
                if (!CommonUtils.isBlank(content)) {
                    mTvTitle.setText(content);

                }
                // For this one fixed URL the right button is shown with a fixed label, and onClick
                // opens the customer-service window instead of loading a link.
                if (url.equals("https://guardian.portal.example/paycenter/index.html")) {
                    mTvRightTitle.setVisibility(View.VISIBLE);
                    mTvRightTitle.setText("在线客服");
                }
            }

            @Override
            public void onRightTitleAdded(WebView view, String content, String rightHrefUrl) {
                // The fixed URL keeps its fixed label and leaves mRightLoadURL untouched; any
                // other page gets its own label, or a hidden button when the label is empty, and
                // its link is stored for onClick.
                if (url.equals("https://guardian.portal.example/paycenter/index.html")) {
                    mTvRightTitle.setVisibility(View.VISIBLE);
                    mTvRightTitle.setText("在线客服");
                } else {
                    if (!TextUtils.isEmpty(content)) {
                        mTvRightTitle.setText(content);

                        mTvRightTitle.setVisibility(View.VISIBLE);

                    } else {
                        mTvRightTitle.setText("");

                        mTvRightTitle.setVisibility(View.GONE);
                    }
                    mRightLoadURL = rightHrefUrl;
                }
            }

            @Override
            public void onShowAppTask() {
                OralTaskDialogFragment orderFragment = new OralTaskDialogFragment();
                orderFragment.showWithTitle(CommonWebViewActivity.this, "今日任务");
            }
        });
    }

    @Override
    public void initComponentValue() {
        // Created after setContentView because its constructor reads the first child of the
        // activity's content frame; the chrome client later pauses and resumes it.
        mKeyboardHeightAdapter = KeyboardAdjuster.attach(this);
        mGetPhotoUtil = new AvatarPicker(this, 100);
        mGetPhotoUtil.setCallback(this);

        myWebChromeClient = new FullscreenChromeClient();
        mWebView.setWebChromeClient(myWebChromeClient);
        // The close button stays hidden until the user has stepped back in the page history at
        // least once.
        mIvClose.setVisibility(View.INVISIBLE);

        url = getIntent().getStringExtra("URL");

        // Defaults to true, so callers that omit the extra get the title bar.
        boolean hasNavigation = getIntent().getBooleanExtra("NEED_NAVIGATION", true);
        if (url == null) {
            url = "";
        }
        if (hasNavigation) {
            mRlTitle.setVisibility(View.VISIBLE);
        } else {
            mRlTitle.setVisibility(View.GONE);
        }

        mWebView.loadPage(url);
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
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back://返回
                // With history, goes back and reveals the close button so the user can still leave
                // in one tap; without history it finishes.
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
                // The fixed URL opens the customer-service window with a consult source built from
                // the signed-in member type; any other page loads the stored link once, hides the
                // button and clears the link.
                if (url.equals("https://guardian.portal.example/paycenter/index.html")) {
                    Unicorn.openServiceActivity(this, UnicornUtils.getServiceName(),
                            UnicornUtils.createConsultSource(this, OwnApplicationLike.getUserInfo().memberInfo.member_type));  // 打开服务窗口
                } else {
                    if (!TextUtils.isEmpty(mRightLoadURL)) {
                        mWebView.loadUrl(mRightLoadURL);
                        mTvRightTitle.setVisibility(View.GONE);

                        mRightLoadURL = null;
                    }

                }

                break;
        }
    }

    public boolean inCustomView() {
        return (xCustomView != null);
    }

    /**
     * onHideCustomView returns early when nothing is shown, but portrait is still requested here
     * in every case.
     */
    public void hideCustomView() {
        myWebChromeClient.onHideCustomView();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    public void onBackPressed() {
        // Order of back handling: leave full-screen video first, then step back in page history,
        // and only then let the activity close.
        if (inCustomView()) {
            hideCustomView();
        } else {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                mIvClose.setVisibility(View.VISIBLE);
            } else {
                super.onBackPressed();
            }
        }

    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT > 11) {
            if (mWebView != null) mWebView.onResume();
        }
        // onEventMainThread stores only slot-100 events, so any stored event reaches
        // sendOrchardResultToPage on the first resume after it arrives.
        if (null != mOrchard) {
            switch (mOrchard.slot) {
                case 100:
                    sendOrchardResultToPage();
                    break;
            }
        }
    }

    /**
     * Calls the page's gardenReceiveFruitWithResult with score, rank and count; for example score
     * 80, rank 3, count 5 loads javascript:gardenReceiveFruitWithResult(80,3,5). Clearing mOrchard
     * stops later resumes from sending it again.
     */
    private void sendOrchardResultToPage() {
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:gardenReceiveFruitWithResult(")
                .append(mOrchard.score)
                .append(",")
                .append(mOrchard.rank)
                .append(",")
                .append(mOrchard.count)
                .append(")");
        Logger.log(sb.toString());
        mWebView.loadUrl(sb.toString());
        mOrchard = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the photo picker, the share SDK and the web view in turn, whatever
        // its request code.
        mGetPhotoUtil.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (mWebView != null) {
            mWebView.onActivityResult(requestCode, resultCode, data);
        }


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mGetPhotoUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    public void uploadSuccess(Bitmap bitmap, UploadAvatarEntity data) {

    }

    /**
     * Answers the file-chooser callback that matches the running SDK with the picked image URI.
     */
    @Override
    public void getPhoto(Bitmap bitmap, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(new Uri[]{uri});
            }
        } else {
            if (null != mValueCallback4_4)
                mValueCallback4_4.onReceiveValue(uri);
        }


    }

    /**
     * Passing null tells the WebView the chooser was dismissed; a Lollipop-style callback that is
     * never answered keeps the WebView from opening another chooser.
     */
    @Override
    public void cancel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        } else if (null != mValueCallback4_4)
            mValueCallback4_4.onReceiveValue(null);
    }

    /**
     * Chrome client that takes over full-screen video, file choosing and the progress bar for
     * mWebView, using the outer activity's fields as shared state.
     */
    public class FullscreenChromeClient extends WebChromeClient {
        private ProgressBar mProgressBar;

        public FullscreenChromeClient() {
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            // Landscape and the hidden web view are applied before the duplicate check, so a
            // second request is refused with onCustomViewHidden while the first view stays up.
            CommonWebViewActivity.this.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mWebView.setVisibility(View.INVISIBLE);
            if (xCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }


            mVideoFullView.addView(view);
            xCustomView = view;
            xCustomViewCallback = callback;
            mVideoFullView.setVisibility(View.VISIBLE);
            // Posted to run later on the UI thread; with the listener removed, the keyboard
            // adjuster stops resizing content during full-screen playback.
            mWebView.post(new Runnable() {
                @Override

                public void run() {
                    mKeyboardHeightAdapter.removeLayoutListener();
                }
            });
        }

        @Override
        public void onHideCustomView() {
            if (xCustomView == null)// 不是全屏播放状态
                return;

            // Hide the custom view.
            CommonWebViewActivity.this.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            xCustomView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            mVideoFullView.removeView(xCustomView);
            xCustomView = null;
            mVideoFullView.setVisibility(View.GONE);
            // Returns control to the WebView through the callback stored by onShowCustomView.
            xCustomViewCallback.onCustomViewHidden();
            // Show the content view.
            mWebView.setVisibility(View.VISIBLE);
            mWebView.post(new Runnable() {
                @Override

                public void run() {
                    // Restores keyboard handling that onShowCustomView suspended.
                    mKeyboardHeightAdapter.addLayoutListener();

                }
            });
        }

        /**
         * 5.0
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true means the app promises to call filePathCallback; getPhoto or cancel
            // does so once AvatarPicker finishes.
            mFilePathCallback = filePathCallback;
            mGetPhotoUtil.show();
            return true;
        }

        /**
         * 4.4
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Logger.log("uploadFile:" + (null == uploadMsg));
            // This is not an override: older WebViews find openFileChooser by its name and
            // parameters, so the signature must stay as it is.
            mValueCallback4_4 = uploadMsg;
            mGetPhotoUtil.show();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar is fetched once from the ProgressWebView passed in and cached for later
            // calls.
            if (mProgressBar == null) {
                mProgressBar = ((ProgressWebView) view).getProgressbar();
            }

            // At 100 the bar hides; any lower value shows it again and sets its value, so a new
            // navigation brings it back.
            if (newProgress == 100) {
                mProgressBar.setVisibility(View.GONE);
            } else {
                if (mProgressBar.getVisibility() == View.GONE)// 不可见才显示
                    mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(newProgress);
            }

            super.onProgressChanged(view, newProgress);
        }

    }


    /**
     * Sets the height of the activity's first content child to the visible window height while the
     * keyboard covers more than a quarter of the root view, and back to the full root height
     * otherwise.
     */
    public static class KeyboardAdjuster {
        private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
        private int mPreviousVisibleHeight;
        private View mContentView;
        // frame layout content view's layout params
        private FrameLayout.LayoutParams mContentLayoutParams;

        public static KeyboardAdjuster attach(Activity activity) {
            return new KeyboardAdjuster(activity);
        }

        private KeyboardAdjuster(Activity activity) {
            // Relies on setContentView having put a child into the content frame, with FrameLayout
            // params.
            mContentView = ((FrameLayout) activity.findViewById(android.R.id.content))
                    .getChildAt(0);
            mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    adjustForKeyboard();
                }
            };

            addLayoutListener();

            // The params object is edited in place by adjustForKeyboard, and requestLayout applies
            // the new height.
            mContentLayoutParams = (FrameLayout.LayoutParams) mContentView
                    .getLayoutParams();
        }

        private void removeLayoutListener() {
            if (mLayoutListener != null) {
                mContentView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(mLayoutListener);
            }
        }

        public void addLayoutListener() {
            if (mLayoutListener != null) {
                mContentView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(mLayoutListener);
            }
        }

        /**
         * Example: root 1920 and visible 1000 give a keyboard of 920, above 1920/4 = 480, so the
         * height becomes 1000; visible 1860 gives 60, so the height stays 1920. The
         * previous-height check means the extra layout pass from requestLayout won't resize again.
         */
        private void adjustForKeyboard() {
            int visibleHeight = getVisibleHeight();
            if (visibleHeight != mPreviousVisibleHeight) {

                int rootViewHeight = mContentView.getRootView().getHeight();
                int keyboardHeight = rootViewHeight - visibleHeight;
                if (keyboardHeight > (rootViewHeight / 4)) {
                    mContentLayoutParams.height = rootViewHeight - keyboardHeight;
                } else {
                    mContentLayoutParams.height = rootViewHeight;
                }
                mContentView.requestLayout();
                mPreviousVisibleHeight = visibleHeight;
            }
        }

        /**
         * Height of the window area left visible by system bars and the keyboard.
         */
        private int getVisibleHeight() {
            Rect rect = new Rect();
            mContentView.getWindowVisibleDisplayFrame(rect);
            return (rect.bottom - rect.top);
        }
    }


    //event
    public void onEventMainThread(LoginEvent event) {
        // EventBus runs onEventMainThread handlers on the main thread; a logout closes this page.
        switch (event.type) {
            case LOGIN_OUT:
                finish();
                break;
        }
    }

    public void onEventMainThread(SlotEvent event) {
        // Only slot 100 is kept; the page hears of it in onResume, not here.
        switch (event.slot) {
            case 100:
                mOrchard = event;
                break;
        }
    }

}
