/*
 * A WebView that shows a thin progress bar along its top and sends an auth header and a token
 * cookie with the pages it loads. It also exposes two JavaScript objects that let page scripts
 * call into the app for navigation, sharing, payment, opening screens and audio. loadPage is the
 * entry point: it needs the host activity set first, syncs the cookie, appends a business_id query
 * parameter and records the first URL, which later decides link handling and error reloads. Native
 * results go back to the page by loading javascript: URLs such as shareSuccess,
 * rechargeMoneySuccess and audioPlay.ended. The view registers on the default EventBus when built
 * and unregisters only in destroy.
 */
package com.pelbelor.fep.aphone.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.qiyukf.unicorn.api.Unicorn;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.activity.recharge.RechargePayHandler;
import com.pelbelor.fep.aphone.config.UserSessionManager;
import com.pelbelor.fep.aphone.dao.CourseAdDao;
import com.pelbelor.fep.aphone.entity.JumpOpEntity;
import com.pelbelor.fep.aphone.event.PaymentEvent;
import com.pelbelor.fep.aphone.util.JumpOpHandler;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.ShareListener;
import com.pelbelor.fep.aphone.util.UnicornUtils;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlayCompleteListener;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackState;
import com.pelbelor.fep.aphone.util.reflect.ReflectLauncher;
import com.pelbelor.gjyy.aphone.R;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.request.UserAgentUtils;
import zhl.common.share.ShareHelper;
import zhl.common.share.SocializeShareEntity;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.JsonHp;
import zhl.common.utils.Logger;

/**
 * Also acts as the RequestCallback for share-config requests started from the page, so their
 * results arrive in onSuccess and onFailure on this view.
 */
@SuppressLint("SetJavaScriptEnabled") public class ProgressWebView extends WebView implements RequestCallback {

    /**
     * Added as a child in configureWebView; ProgressChromeClient shows, updates and hides it as
     * pages load.
     */
    private ProgressBar mProgressbar;
    /**
     * Created in each constructor before init, because configureWebView registers it. It also
     * holds the payment handler that onActivityResult forwards to.
     */
    private JsBridge mJsBridge;
    private ProgressWebViewListener mListener;
    /**
     * Extra HTTP headers sent by loadPage. It is filled once, with the bearer token, when the view
     * is built, so a later token change is not reflected here.
     */
    private Map<String, String> header = new HashMap<>();
    /**
     * Only decides whether the error view's back button is shown, and is read just once, when the
     * error view is first inflated.
     */
    private boolean mNeedOnErrorExit = true;
    /**
     * Host activity used to finish, toast, hide dialogs, share and pay. loadPage throws while it
     * is null, and destroy clears it.
     */
    private ForegroundStatActivity mErrorExitActivity;
    /**
     * Its host also decides in shouldOverrideUrlLoading which links stay in this view. It is set
     * only once and holds the URL after business_id has been appended.
     */
    private String mCurrentUrl = "";// 首次加载的url，出错后重新加载时使用

    /**
     * Inflated on the first load error and put into the parent in this view's place; it is kept
     * and reused for later errors.
     */
    private View mErrorView;

    public ProgressBar getProgressbar() {
        return mProgressbar;
    }

    public void setNeedOnErrorExit(boolean needOnErrorExit) {
        mNeedOnErrorExit = needOnErrorExit;
    }

    public void setOnErrorExitActivity(ForegroundStatActivity activity) {
        mErrorExitActivity = activity;
    }

    /**
     * Each constructor builds the JS bridge before init, because configureWebView needs it in
     * order to register it with the page.
     */
    public ProgressWebView(Context context) {
        super(context);
        mJsBridge = new JsBridge();
        init(context);
    }

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mJsBridge = new JsBridge();
        init(context);
    }

    public ProgressWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mJsBridge = new JsBridge();
        init(context);
    }

    /**
     * Skips all setup in the layout editor preview. Otherwise it applies settings, then clients,
     * then the EventBus registration; a failed registration is only logged, so the view still
     * works but gets no payment events.
     */
    private void init(Context context) {
        if (isInEditMode())
            return;

        configureWebView(context);
        setupClients(context);

        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the access token for the header here, so a token must exist before the view is built.
     * It then registers the two bridges under the names pages use: zhlWebView and
     * zhlWebViewAudioPlayer.
     */
    private void configureWebView(Context context) {

        header.put("Authorization", "bearer " + OwnApplicationLike.getToken().access_token);
        getSettings().setUserAgentString(UserAgentUtils.getUserAgent(context));
        mProgressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // A 7-pixel-high bar placed with AbsoluteLayout params at x 0 and y 0, so it overlays the
        // top edge of the page content.
        mProgressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 7, 0, 0));
        mProgressbar.setProgressDrawable((getResources().getDrawable(R.drawable.webview_progress)));
        addView(mProgressbar);
        // 启用支持javascript
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setAllowFileAccess(true);
        // Mixed-content mode exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= 21)
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // 适应屏幕
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        getSettings().setUseWideViewPort(true);

        setWebChromeClient(new ProgressChromeClient());
        addJavascriptInterface(mJsBridge, "zhlWebView");
        addJavascriptInterface(new JsAudioBridge(), "zhlWebViewAudioPlayer");
    }

    /**
     * Installs the WebViewClient, which filters links, feeds the title and user info into each
     * finished page and swaps in the error view on load errors. It also consumes long clicks.
     */
    private void setupClients(final Context context) {
        setWebViewClient(new WebViewClient() {
            // A link stays in this view only when its host equals the host of mCurrentUrl. For
            // example, with mCurrentUrl on a.example, a.example/page loads here, while
            // b.example/page or any tel: link goes out as an ACTION_VIEW intent. Before the first
            // loadPage, mCurrentUrl is empty and its host is null, so only host-less URLs would
            // stay. Returning true means the WebView never follows a link by itself.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 其他站点的链接交给系统浏览器打开，不在带有原生接口的本页面中加载
                if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")
                        || !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mCurrentUrl).getHost())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                } else {
                    // Plain loadUrl, so in-page navigations do not carry the Authorization header
                    // or the business_id parameter that loadPage adds.
                    view.loadUrl(url);
                }
                return true;
            }

            // The listener is told first. Then the page is asked to report document.title through
            // zhlWebView.setTitle, which ends in onTitleChanged. Finally the user info is handed
            // to the page's getAppUserInfo, but only when a user is present.
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 网页请求完成
                if (mListener != null) {
                    mListener.onPageFinished(view, url);
                }
                view.loadUrl("javascript:zhlWebView.setTitle(document.title)");
                if (OwnApplicationLike.getUserInfo() != null) {
                    String json = JsonHp.getGson().toJson(OwnApplicationLike.getUserInfo());
                    // 以转义后的字符串字面量传入，避免引号破坏脚本
                    view.loadUrl("javascript:getAppUserInfo(" + JSONObject.quote(json) + ")");
                }
            }

            // Every load error reported through this callback logs the failing URL and replaces
            // this view with the error view.
            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.debug("k_u", "failingUrl = " + failingUrl);
                showErrorView();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        // Consuming the long click stops the WebView's own long-press handling, such as text
        // selection.
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * The platform call is made only above Honeycomb. Any loading dialog of a BaseActivity host is
     * then hidden, and the page's onWebViewResume hook is called.
     */
    @SuppressLint("NewApi") @Override public void onResume() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            super.onResume();
        }
        if (getContext() instanceof BaseActivity) {
            ((BaseActivity) getContext()).hideLoadingDialog();
        }
        // 调用网页的onResume()方法
        loadUrl("javascript:onWebViewResume()");
    }

    /**
     * Same version guard as onResume; nothing else happens on pause.
     */
    @SuppressLint("NewApi") @Override public void onPause() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            super.onPause();
        }
    }

    /** 停止音频播放 */
    public void stopAudio() {
        // Stops the shared MediaPlayerController singleton, so audio started through JsAudioBridge
        // stops too.
        MediaPlayerController.getInstance().stop();
    }



    /**
     * The platform destroy runs first. Then the activity reference is dropped and the EventBus
     * registration removed, with exceptions only logged.
     */
    @Override public void destroy() {
        super.destroy();
        try {
            mErrorExitActivity = null;
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The host activity must forward its results here so a payment screen's result reaches the
     * RechargePayHandler. Nothing happens until the page has started a recharge.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mJsBridge != null && mJsBridge.rechargeHelper != null) {
            mJsBridge.rechargeHelper.onPayActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * On the first call it inflates the error layout and adds it to the parent at this view's own
     * index with the same layout params, so it takes the same slot. For example, parent children
     * [toolbar, this] give index 1, the error view goes in at 1 and this view moves to 2. Later
     * calls only switch visibility.
     */
    private void showErrorView() {
        if (mErrorView == null) {
            mErrorView = View.inflate(getContext(), R.layout.common_webview_error, null);

            ViewGroup parent = (ViewGroup) getParent();
            // If this view is not found among the parent's children, index stays 0 and the error
            // view is inserted first.
            int index = 0;
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i) == this) {
                    index = i;
                    break;
                }
            }
            parent.addView(mErrorView, index, getLayoutParams());

            Button backLayout = (Button) mErrorView.findViewById(R.id.btn_back);
            Button reloadButton = (Button) mErrorView.findViewById(R.id.btn_reload);

            // The back button is shown only when an exit activity is set and mNeedOnErrorExit is
            // true. Otherwise it is INVISIBLE, so it still takes up its space.
            if (mErrorExitActivity != null && mNeedOnErrorExit)
                backLayout.setVisibility(View.VISIBLE);
            else
                backLayout.setVisibility(View.INVISIBLE);
            // Starts hidden and is made visible at the end of this same call.
            mErrorView.setVisibility(View.GONE);
            backLayout.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    // With an activity set, the button finishes it; otherwise it steps back in
                    // history when there is history.
                    if (mErrorExitActivity != null) {
                        mErrorExitActivity.finish();
                        return;
                    }
                    if (canGoBack())
                        goBack();
                }
            });
            reloadButton.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    setVisibility(View.VISIBLE);
                    mErrorView.setVisibility(View.GONE);
                    // Reloads through loadPage, which appends business_id again. For example, a
                    // stored a.example/p?business_id=12 is requested as
                    // a.example/p?business_id=12&business_id=12.
                    loadPage(mCurrentUrl);
                }
            });
        }
        mErrorView.setVisibility(View.VISIBLE);
        setVisibility(GONE);

    }

    @Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Throws a RuntimeException unless setOnErrorExitActivity was called first. It syncs the token
     * cookie for the URL as given, then appends business_id=12 with ? or &. For example,
     * a.example/p becomes a.example/p?business_id=12, and a.example/p?x=1 becomes
     * a.example/p?x=1&business_id=12.
     */
    public void loadPage(String url) {
        if (mErrorExitActivity == null)
            throw new RuntimeException("请配置webview相关联的activity");
        syncCookie(getContext(), url);
        if (url.contains("?")) {
            url += "&business_id=12";
        } else {
            url += "?business_id=12";
        }
        loadUrl(url, header);
        // Only the first loaded URL is kept, so later loadPage calls change neither the host used
        // to filter links nor the reload target.
        if (DisplayUtils.isEmpty(mCurrentUrl)) {
            mCurrentUrl = url;
        }
    }

    /** 同步网页那边使用的cookies */
    private void syncCookie(Context context, String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        //定义的cookie格式
        String freshCookie = "token=" + OwnApplicationLike.getToken().access_token;
        String oldCookie = "";
        try {
            CookieSyncManager.createInstance(context).startSync();
            cookieManager.setAcceptCookie(true);
            oldCookie = cookieManager.getCookie(url);
            // Narrows the cookie header down to the token pair. For example, "a=1; token=xyz; b=2"
            // becomes "token=xyz; b=2" and then "token=xyz".
            if (oldCookie != null && oldCookie.indexOf("token=") > -1) {
                // 从 token= 开始截取，到第一个 ; 号之前的字符。
                oldCookie = oldCookie.substring(oldCookie.indexOf("token="));
                if (oldCookie.indexOf(";") > -1) {
                    oldCookie = oldCookie.substring(0, oldCookie.indexOf(";"));
                }
            }

            // The stored value counts as current if it matches either as it is or once
            // URL-decoded; null means the URL has no cookies. On a mismatch, session and
            // persistent cookies are all removed before the token is set, so every other cookie
            // goes as well.
            if (oldCookie == null || (!oldCookie.equals(freshCookie) && !URLDecoder.decode(oldCookie, "utf-8").equals(freshCookie))) {
                cookieManager.removeSessionCookie();// 移除
                cookieManager.removeAllCookie();
                //咪咕阅读接口联调特殊处理
                if (url.contains("wap.cmread.com")) {
                    cookieManager.setCookie(DisplayUtils.getCookieDomain("https://student.example/migu/migu-index.html"),
                            freshCookie);
                } else {    
                    cookieManager.setCookie(DisplayUtils.getCookieDomain(url), freshCookie);
                }
                CookieSyncManager.getInstance().sync();
            } else {
                Logger.info("Nat: webView.syncCookieOutter.oldCookie", "token cookie unchanged");
            }
        } catch (Exception e) {
            Logger.error("Nat: webView.syncCookie failed", e.toString());
            cookieManager.removeSessionCookie();// 移除
            cookieManager.removeAllCookie();
            cookieManager.setCookie(DisplayUtils.getCookieDomain(url), freshCookie);
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Loads the markup with no base URL, bypassing loadPage's header, cookie and business_id
     * handling.
     */
    public void loadHtml(String html) {
        loadData(html, "text/html;charset=UTF-8", "UTF-8");
    }

    /**
     * Callbacks the host receives. All except onPageFinished come from JsBridge methods posted to
     * the UI thread.
     */
    public interface ProgressWebViewListener {
        void onTitleChanged(WebView webView, String title);

        void onRightTitleAdded(WebView webView, String key, String eventKey);

        void onShowAppTask();

        void onPageFinished(WebView view, String url);
    }

    public void setProgressWebViewListener(ProgressWebViewListener listener) {
        this.mListener = listener;
    }

    /**
     * Exposed to pages as zhlWebView. JavaScript interface methods run on a WebView background
     * thread, so most methods here post their work to the UI thread. getReturn, toShareByType and
     * the argument checks of the share methods run on the calling thread.
     */
    class JsBridge {
        /**
         * Created by the first recharge call and reused after that; onActivityResult forwards
         * payment results to it.
         */
        private RechargePayHandler rechargeHelper;

        /**
         * Finishes the host activity straight from the JavaScript thread, without posting.
         */
        @JavascriptInterface public void getReturn() {
            Logger.debug("k_u", "getReturn");
            if (mErrorExitActivity != null)
                mErrorExitActivity.finish();
        }

        @JavascriptInterface public void goBack() {
            post(new Runnable() {
                @Override public void run() {
                    Logger.debug("k_u", "goBack");
                    if (canGoBack())
                        ProgressWebView.this.goBack();
                }
            });
        }

        /**
         * Starts a cancellable loading request for the share config of the given type, with this
         * view as the callback; onSuccess then performs the share.
         */
        @JavascriptInterface public void toShareByType(int type) {
            Logger.debug("k_u", "toShare");
            if (mErrorExitActivity != null)
                mErrorExitActivity
                        .executeLoadingCanStop(
                                RequestFactory.create(ApiRegistry.SHARE_CONFIG_REQUEST, Integer.valueOf(type)),
                                ProgressWebView.this);
        }

        /**
         * Returns early only when there is no image and at least one of URL, title or content is
         * empty. For example, an image with an empty title still shares. After a share result, the
         * page's shareSuccess is called.
         */
        @JavascriptInterface public void toShare(final String share_url, final String image_url, final String title, final String content) {
            if (TextUtils.isEmpty(image_url) && (DisplayUtils.isEmpty(share_url) || DisplayUtils.isEmpty(title) || DisplayUtils.isEmpty(content))) {
                return;
            }
            final SocializeShareEntity shareEntity = new SocializeShareEntity();
            shareEntity.share_url = share_url;
            shareEntity.image_url = image_url;
            shareEntity.title = title;
            shareEntity.content = content;
            post(new Runnable() {
                @Override public void run() {
                    if (mErrorExitActivity != null) {
                        ShareHelper.shareEntityWithListener(shareEntity, mErrorExitActivity, new ShareListener() {
                            @Override public void onStart(SHARE_MEDIA shareResult) {

                            }

                            @Override public void onResult(SHARE_MEDIA shareResult) {
                                loadUrl("javascript:shareSuccess()");
                            }
                        });
                    }
                }
            });
        }

        /**
         * All four strings and the platform id array are required; if any is missing, nothing
         * happens.
         */
        @JavascriptInterface public void toShareByPlatform(final String share_url, final String image_url, final String title, final String content, final int[] platformIds) {
            if (DisplayUtils.isEmpty(share_url) || DisplayUtils.isEmpty(image_url) || DisplayUtils.isEmpty(title) || DisplayUtils.isEmpty(content) || platformIds == null) {
                return;
            }
            final SocializeShareEntity shareEntity = new SocializeShareEntity();
            shareEntity.share_url = share_url;
            shareEntity.image_url = image_url;
            shareEntity.title = title;
            shareEntity.content = content;
            post(new Runnable() {
                @Override public void run() {
                    ShareHelper.shareEntityToPlatforms(shareEntity, platformIds, mErrorExitActivity, new ShareListener() {
                        @Override public void onStart(SHARE_MEDIA shareResult) {

                        }

                        @Override public void onResult(SHARE_MEDIA shareResult) {
                            loadUrl("javascript:shareSuccess()");
                        }
                    });
                }
            });
        }

        @JavascriptInterface public void refresh() {
            post(new Runnable() {
                @Override public void run() {
                    Logger.debug("k_u", "refresh");
                    reload();
                }
            });
        }

        /**
         * Reached from the script that onPageFinished injects with document.title, and from pages
         * that call it directly.
         */
        @JavascriptInterface public void setTitle(final String title) {
            post(new Runnable() {
                @Override public void run() {
                    Logger.debug("k_u", "setTitle");
                    if (mListener != null)
                        mListener.onTitleChanged(ProgressWebView.this, title);
                }
            });
        }

        @JavascriptInterface public void updateUserInfo() {
            post(new Runnable() {
                @Override public void run() {
                    UserSessionManager.refreshUserInfo();
                }
            });
        }

        /**
         * Sends any URL to the system as ACTION_VIEW, skipping the host check in
         * shouldOverrideUrlLoading.
         */
        @JavascriptInterface public void openSystemBrowser(final String url) {
            post(new Runnable() {
                @Override public void run() {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    getContext().startActivity(intent);
                }
            });
        }

        /**
         * The flag is passed through to CommonWebViewActivity.start, which uses it for the new
         * page's action bar.
         */
        @JavascriptInterface public void openNewWebView(final String url, final boolean isVisibleSecondPageActionbar) {
            post(new Runnable() {
                @Override public void run() {
                    CommonWebViewActivity.start(getContext(), url, isVisibleSecondPageActionbar);
                }
            });

        }

        /**
         * Overload without a share code; it delegates with an empty share_code.
         */
        @JavascriptInterface public void recharge(int order_type, int amount, int package_id, int pay_channel, int resource, int business_id, int vip_pay, int package_type) {
            recharge(order_type, amount, package_id, pay_channel, resource, business_id, vip_pay, package_type, "");
        }

        /**
         * Payment runs through one RechargePayHandler bound to the host activity. A CHARGE_SUCCESS
         * PaymentEvent on the EventBus makes onEventMainThread notify the page.
         */
        @JavascriptInterface public void recharge(final int order_type, final int amount, final int package_id, final int pay_channel, final int resource, final int business_id, final int vip_pay, final int package_type, final String share_code) {

            post(new Runnable() {
                @Override public void run() {
                    if (rechargeHelper == null)
                        rechargeHelper = new RechargePayHandler(mErrorExitActivity);
                    rechargeHelper.submitOrder(order_type, amount, package_id, pay_channel, resource, business_id, vip_pay, package_type, share_code);
                }
            });

        }

        /** 打开QQ聊天页面
         * 
         * @param qq */
        @JavascriptInterface public void openQQChart(final String qq) {
            // The argument goes into the uin query value unescaped, and the URI is opened with
            // ACTION_VIEW.
            post(new Runnable() {
                @Override public void run() {
                    String mUrl = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq + "&version=1";
                    Uri uri = Uri.parse(mUrl);
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW,uri));
                }
            });
        }

        /** 进入会员中心 */
        @JavascriptInterface public void enterMemberCenter() {
            post(new Runnable() {
                @Override public void run() {
                    // Opens a fixed page in a new CommonWebViewActivity started from the host
                    // activity, with the action bar flag true.
                    CommonWebViewActivity.start(mErrorExitActivity, "https://guardian.portal.example/paycenter/index.html",true);
                }
            });
        }

        @JavascriptInterface public void openActivity(final int type) {
            post(new Runnable() {
                @Override public void run() {
                    // The int type is handed straight to CourseAdDao.dispatchAdAction, which
                    // decides what to open.
                    if (mErrorExitActivity != null)
                        CourseAdDao.dispatchAdAction(type, mErrorExitActivity);
                }
            });
        }

        /** 根据json描述打开页面 */
        @JavascriptInterface public void openActivity(final int activityType, final String json) {
            post(new Runnable() {
                @Override public void run() {
                    if (mErrorExitActivity != null) {
                        // An empty string does nothing. A parse or jump exception shows a short
                        // toast instead of crashing.
                        if (!TextUtils.isEmpty(json)) {
                            try {
                                JumpOpEntity entity = Response.getGson().fromJson(json, JumpOpEntity.class);
                                JumpOpHandler.jump(getContext(), entity, false);
                            } catch (Exception e) {
                                Toast.makeText(getContext(), "gson 格式有误！", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                }
            });
        }

        /** 
         * 标题栏增加右侧文字按钮
         * 
         */
        @JavascriptInterface public void addRightTitle(final String key, final String eventKey) {
            post(new Runnable() {
                @Override public void run() {
                    if (mListener != null) {
                        // The listener decides how the key and event key become a title-bar
                        // button.
                        mListener.onRightTitleAdded(ProgressWebView.this, key, eventKey);
                    }
                }
            });
        }

        /**
         * 打开本应用的系统详情设置页面
         */
        @JavascriptInterface public void openPhoneSettingPageNotifyCationPage() {
            post(new Runnable() {
                @Override public void run() {
                    // Opens the system's application-details settings screen for this app's
                    // package.
                    Uri uri = Uri.parse("package:" + getContext().getPackageName());
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
                    getContext().startActivity(intent);
                }
            });
        }

        /**
         * 显示后台任务界面
         */
        @JavascriptInterface public void showAppTask() {
            post(new Runnable() {
                @Override public void run() {
                    if (mListener != null) {
                        mListener.onShowAppTask();
                    }
                }
            });
        }

        /** 跳转到应用商店 */
        @JavascriptInterface public void openToAppStore() {

            post(new Runnable() {
                @Override public void run() {
                    // Opens a market: URI for this package. If starting it throws, for instance
                    // when no app handles the scheme, a toast is shown instead.
                    if (mErrorExitActivity != null) {
                        try {

                            Uri uri = Uri.parse("market://details?id=" + mErrorExitActivity.getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                            goToMarket.setData(uri);
                            mErrorExitActivity.startActivity(goToMarket);
                        } catch (Exception e) {
                            mErrorExitActivity.toast("抱歉！您的手机暂不支持打开应用商店！");
                        }
                    }
                }
            });
        }

        /**
         * 打开原生客服
         */
        @JavascriptInterface public void openNativeCustomerServices() {
            post(new Runnable() {
                @Override public void run() {
                    if (mErrorExitActivity != null) {
                        // The consult source is built from the current user's member type, so this
                        // expects a logged-in user with member info.
                        Unicorn.openServiceActivity(mErrorExitActivity, UnicornUtils.getServiceName(), UnicornUtils.createConsultSource(mErrorExitActivity, OwnApplicationLike.getUserInfo().memberInfo.member_type));
                    }
                }
            });
        }


        @JavascriptInterface public void openAnyActivity (final String[] activityArgs) {
            post(new Runnable() {
                @Override public void run() {
                    // Only a non-empty argument array is passed to
                    // ReflectLauncher.startActivityFromJson.
                    if (mErrorExitActivity != null && activityArgs != null && activityArgs.length > 0) {
                        ReflectLauncher.startActivityFromJson( activityArgs, mErrorExitActivity );
                    }
                }
            });
        }



    }

    /**
     * Handles only SHARE_CONFIG_REQUEST. One entity is shared directly, several go to the list
     * share picker and none shows a toast. A failed response shows the server message. The loading
     * dialog is hidden on every path.
     */
    @Override public void onSuccess(Request request, Response response) {

        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.SHARE_CONFIG_REQUEST:
                    List<SocializeShareEntity> shareEntityList = (List<SocializeShareEntity>) response.getData();
                    if (shareEntityList != null && shareEntityList.size() > 0) {
                        if (shareEntityList.size() == 1) {
                            ShareHelper.shareEntityWithListener(shareEntityList.get(0), mErrorExitActivity, new ShareListener() {
                                @Override public void onStart(SHARE_MEDIA shareResult) {

                                }

                                @Override public void onResult(SHARE_MEDIA shareResult) {
                                    loadUrl("javascript:shareSuccess()");
                                }
                            });
                        } else {
                            ShareHelper.shareListWithListener(shareEntityList, mErrorExitActivity, new ShareListener() {
                                @Override public void onStart(SHARE_MEDIA shareResult) {

                                }

                                @Override public void onResult(SHARE_MEDIA shareResult) {
                                    loadUrl("javascript:shareSuccess()");
                                }
                            });
                        }
                    } else {
                        mErrorExitActivity.toast("分享内容获取失败，请重试！");
                    }

                    break;
            }

        } else {
            mErrorExitActivity.toast(response.getMessage());
        }
        mErrorExitActivity.hideLoadingDialog();

    }

    /**
     * Hides the loading dialog, then shows the error text as a toast.
     */
    @Override public void onFailure(Request request, String errorMsg) {
        mErrorExitActivity.hideLoadingDialog();
        mErrorExitActivity.toast(errorMsg);
    }

    /**
     * Hides the bar at 100 and otherwise shows it and sets the value; for example, 40 fills 40 of
     * the default maximum of 100. A new page load makes it visible again on its first update below
     * 100.
     */
    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                mProgressbar.setVisibility(View.GONE);
            } else {
                if (mProgressbar.getVisibility() == View.GONE)
                    mProgressbar.setVisibility(View.VISIBLE);
                mProgressbar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Exposed to pages as zhlWebViewAudioPlayer and drives the shared MediaPlayerController. It
     * remembers the last URL started so that playing the same URL while paused resumes instead of
     * restarting.
     */
    class JsAudioBridge {
        private String playingUrl = "";
        /**
         * When playback completes, playingUrl is cleared and the page's audioPlay.ended() is
         * called.
         */
        private PlayCompleteListener audioCompletionListener = new PlayCompleteListener() {
            @Override public void onComplete() {
                if (ProgressWebView.this != null) {
                    playingUrl = "";
                    loadUrl("javascript:audioPlay.ended()");
                }
            }
        };

        @JavascriptInterface public void play(final String url) {
            // Empty URLs are ignored. For example, play(u) starts u, pause() pauses it and play(u)
            // resumes it, while a following play(v) stops u and streams v.
            if (!DisplayUtils.isEmpty(url)) {
                post(new Runnable() {
                    @Override public void run() {
                        final boolean isSameUrl = url.equals(playingUrl);
                        final boolean isPaused = MediaPlayerController.getInstance().getState() == PlaybackState.MEDIA_PAUSED;
                        if (isSameUrl && isPaused) {
                            MediaPlayerController.getInstance().resume();
                        } else {
                            playingUrl = url;
                            MediaPlayerController.getInstance().stop();
                            MediaPlayerController.getInstance().playStream(url, audioCompletionListener, 0);
                        }
                    }
                });

            }
        }

        @JavascriptInterface public void pause() {
            post(new Runnable() {
                @Override public void run() {
                    MediaPlayerController.getInstance().pause();
                }
            });
        }

        @JavascriptInterface public void stop() {
            post(new Runnable() {
                @Override public void run() {
                    MediaPlayerController.getInstance().stop();
                }
            });
        }

    }


    /**
     * EventBus delivers this on the main thread because of its method name. Only CHARGE_SUCCESS is
     * handled, by calling the page's rechargeMoneySuccess; other types are ignored.
     */
    public void onEventMainThread(PaymentEvent event) {
        switch (event.type) {
            case CHARGE_SUCCESS://支付成功
                loadUrl("javascript:rechargeMoneySuccess()");
                break;
        }
    }
}
