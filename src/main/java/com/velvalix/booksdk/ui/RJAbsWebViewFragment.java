/*
 * Hosts a single in-app web page inside a WebView, wiring it to the host activity's title, menu,
 * full-screen and navigation hooks. A URL given through openView is loaded once the fragment is
 * both created and visible. loadUrl first looks for a packaged copy of the page in two local page
 * directories and only falls back to the network when none matches. Pages talk to native code by
 * calling prompt() with a JSON command, which onJsPrompt parses into the shared cmd field. Native
 * code answers by invoking the page's app_js_hanler function through sendToJs. Word dictation and
 * listen-and-say tests run through speech synthesis, a record popup, a separate activity and the
 * record-audio permission flow.
 */
package com.velvalix.booksdk.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.velvalix.booksdk.PreferenceUtil;
import com.velvalix.booksdk.R;
import com.velvalix.booksdk.RJBookManager;
import com.velvalix.booksdk.XunFei.XFSynthesize;
import com.velvalix.booksdk.XunFei.callback.SynthesizeProgressListener;
import com.velvalix.booksdk.XunFei.view.RecordPopWindow;
import com.velvalix.booksdk.bean.ListenWorldResult;
import com.velvalix.booksdk.cache.WebCache;
import com.velvalix.booksdk.event.Cmd;
import com.velvalix.booksdk.event.UnitOfWords;
import com.velvalix.booksdk.event.WordsGather;
import com.velvalix.booksdk.net.NetUtils;
import com.velvalix.booksdk.tool.FileUtil;
import com.velvalix.booksdk.tool.Logger;
import com.velvalix.booksdk.tool.RJUtils;
import com.velvalix.booksdk.view.CustomWebView;
import com.velvalix.booksdk.view.RoundProgressView;

import okhttp3.HttpUrl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Expects to be attached to an RJAbsWebViewActivity; the callbacks below check the activity field
 * for null because it is cleared in onDetach.
 */
public class RJAbsWebViewFragment extends Fragment {

    /**
     * Gates the verbose logging; onPause turns it off and onResume turns it back on, so JS traffic
     * is only logged while the fragment is resumed.
     */
    private boolean debug = true;

    protected CustomWebView webView;
    protected RJAbsWebViewActivity activity;
    protected String url;
    protected String viewName;

    /**
     * Keyed by menu id and insertion-ordered, so the activity receives menus in the order they
     * were added and a repeated id replaces the earlier entry.
     */
    private HashMap<String, Cmd.Menu> menus = new LinkedHashMap<>();
    /**
     * Written by openView with the caller's view name under parent_view_name.
     */
    private Map<String, String> parameters = new HashMap<>();
    /**
     * Emptied when the view is destroyed and trimmed by removeMessages.
     */
    private List<String> messageNames = new ArrayList<>();

    /**
     * A negative value means load as soon as the page is visible; a positive value makes
     * onViewCreated post loadRunnable after that many milliseconds instead.
     */
    private long delayInit = -1;

    /**
     * Ensures the initial URL is loaded only once per view lifetime; onDestroyView resets it so a
     * recreated view loads again.
     */
    private boolean pageInitialized;
    /**
     * Start time of the last accepted refresh, used to ignore refreshes that come less than 1500
     * ms apart.
     */
    private long lastRefreshTime;

    private RoundProgressView progressBar;
    private View progressLayout;
    private View errorLayout;
    private FrameLayout videoLayout;
    private WebChromeClient.CustomViewCallback customViewCallback;

    private boolean viewCreated;
    private CustomWebView.OnScrollChangedCallback scrollCallback;
    /**
     * Set by onReceivedError and cleared by refresh; onPageFinished reads it to keep the WebView
     * hidden behind the error layout.
     */
    private boolean loadError;
    /**
     * The most recent command parsed from the page; startWordTest reads it later, possibly after a
     * permission dialog, so it must still hold the command that asked for the test.
     */
    private Cmd cmd;
    private RecordPopWindow recordPopWindow;
    private XFSynthesize synthesizer;
    /**
     * Ten character and pinyin pairs that speakWords speaks before each word to announce its
     * position in the list.
     */
    private String[][] pinyinTable;

    /**
     * Only flushed in onPause and closed in onDestroy here.
     */
    private WebCache cache;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other kind of
        // activity.
        activity = (RJAbsWebViewActivity) getActivity();
    }

    @Override
    public void onDetach() {
        // Cleared first so that WebView callbacks arriving during teardown see null and skip
        // activity calls.
        activity = null;
        if (recordPopWindow != null) {
            recordPopWindow.onDestroy();
        }
        if (synthesizer != null) {
            synthesizer.destroyTts();
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        debug = false;
        if (webView != null) {
            webView.onPause();
            // pauseTimers is process-wide in WebView, so it also pauses JavaScript timers of every
            // other WebView in the app until resumeTimers runs.
            webView.pauseTimers();
            sendViewState("pause");
        }
        try {
            if (cache != null) {
                // Flushed on pause so cached data reaches storage even if the process is later
                // killed without onDestroy.
                cache.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        debug = true;
        if (webView != null) {
            // Mirrors onPause in reverse: timers resume before the view itself, then the page is
            // told it is visible again.
            webView.resumeTimers();
            webView.onResume();
            sendViewState("resume");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the saved url and viewName stand in for the values openView set on the
        // original instance.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("url");
            viewName = savedInstanceState.getString("viewName");
        }

        pinyinTable = new String[][]{
                {"一", "yi1"},
                {"二", "er4"},
                {"三", "san1"},
                {"四", "si4"},
                {"五", "wu3"},
                {"六", "liu4"},
                {"七", "qi1"},
                {"八", "ba1"},
                {"九", "jiu3"},
                {"十", "shi2"}
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the page currently shown, not only the initial URL, so a recreated fragment
        // reopens where the user was.
        outState.putString("url", getCurrentUrl());
        outState.putString("viewName", viewName);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view_rj, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
        String color = PreferenceUtil.getSharePref(getActivity(), "web_bg_color", null);
        // Color.parseColor throws IllegalArgumentException if the saved preference is not a valid
        // color string.
        view.setBackgroundColor(TextUtils.isEmpty(color) ? ContextCompat.getColor(getActivity(), R.color.web_background) : Color.parseColor(color));
        videoLayout = (FrameLayout) view.findViewById(R.id.video_layout);
        webView = (CustomWebView) view.findViewById(R.id.custom_webview);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);
        webView.setVerticalScrollBarEnabled(false);
        // Only a callback set through setScrollCallback before this point reaches the WebView;
        // later calls change the field but not the view.
        webView.setOnScrollChangedCallback(scrollCallback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        WebSettings ws = webView.getSettings();
        ws.setDomStorageEnabled(true);
        ws.setAppCacheEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setUserAgentString(activity.getUserAgent());
        ws.setJavaScriptEnabled(true);
        ws.setGeolocationEnabled(true);
        // Required for window.open and target=_blank links to reach onCreateWindow below.
        ws.setSupportMultipleWindows(true);
        ws.setPluginState(WebSettings.PluginState.ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        progressLayout = view.findViewById(R.id.progress_layout);
        progressBar = (RoundProgressView) view.findViewById(R.id.progressbar);
        ImageView progressAnim = (ImageView) view.findViewById(R.id.progress_anim);
        progressBar.setStroke(true);
        int color_blue = ContextCompat.getColor(activity, R.color.renjiao_theme);
        progressBar.setProgressColor(color_blue);
        // The progress view reports its own visibility changes, and the surrounding layout follows
        // them.
        progressBar.setCallback(new RoundProgressView.Callback() {
            @Override
            public void visibilityChange(boolean showing) {
                progressLayout.setVisibility(showing ? View.VISIBLE : View.GONE);
            }
        });
        errorLayout = view.findViewById(R.id.error_layout);
        view.findViewById(R.id.error_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true reloads the initial URL rather than whatever page failed.
                refresh(true);
            }
        });
        // A positive delayInit defers the first load; loadRunnable marks the page initialized when
        // it runs, so loadWhenVisible will not load it twice.
        if (delayInit > 0) {
            webView.postDelayed(loadRunnable, delayInit);
        } else {
            loadWhenVisible();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null command clears every tracked message name.
        removeMessages(null);
        viewCreated = false;
        pageInitialized = false;
        try {
            if (webView != null) {
                webView.stopLoading();
                // Removing the pending delayed load keeps loadRunnable from touching a destroyed
                // WebView.
                webView.removeCallbacks(loadRunnable);
                webView.removeAllViews();
                webView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (webView != null) {
                webView.removeAllViews();
                webView.destroy();
            }
            if (cache != null) {
                // Closing the cache ends its use for this fragment; onPause will not flush it
                // again unless the fragment is recreated.
                cache.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (debug) {
            Logger.d("RJAbsWebViewFragment", "setUserVisibleHint: isVisibleToUser=" + isVisibleToUser);
        }
        super.setUserVisibleHint(isVisibleToUser);
        // Lets a fragment in a pager load its page only when it first becomes visible to the user.
        loadWhenVisible();
        if (webView != null) {
            webView.invalidate();
        }
    }

    public void setScrollCallback(CustomWebView.OnScrollChangedCallback callback) {
        scrollCallback = callback;
    }

    /**
     * Loads without delay; see the four-argument overload.
     */
    public void openView(String url, String viewName, String from) {
        openView(url, viewName, from, -1);
    }

    public void openView(String url, String viewName, String from, long delayInit) {
        Logger.d("openview: " + viewName + ", parent:" + from + ", delayInit:" + delayInit);
        this.url = url;
        this.viewName = viewName;
        // Only takes effect if called before onViewCreated, which is where delayInit is read.
        this.delayInit = delayInit;
        parameters.put("parent_view_name", from);
        updateMenus();
    }

    /**
     * Rebuilds the default menu set from viewName and the login state; entries are added only for
     * the view names listed below, and an empty viewName leaves the map empty.
     */
    private void updateMenus() {
        menus.clear();
        if (!TextUtils.isEmpty(viewName)) {
            if (viewName.equals("main_user")) {
                Cmd.Menu menu = new Cmd.Menu();
                menu.id = "10012";
                menu.name = "设置";
                menus.put(menu.id, menu);
            }
        }

        if (!TextUtils.isEmpty(viewName)) {
            Cmd.Menu menu = new Cmd.Menu();
            if (RJBookManager.getInstance().isLogin()){
                if (viewName.equalsIgnoreCase("单词本")) {
                    menu.id = "10014";
                    menu.name = "编辑";
                } else if (viewName.equalsIgnoreCase("单词练")) {
                    menu.id = "10016";
                    menu.name = "单词本";
                } else if (viewName.equalsIgnoreCase("生字本")) {
                    menu.id = "10014";
                    menu.name = "编辑";
                } else if (viewName.equalsIgnoreCase("生字练")) {
                    menu.id = "10017";
                    menu.name = "生字本";
                }
            }
            if (viewName.equalsIgnoreCase("main_user")){
                menu.id = "10012";
                menu.name = "设置";
            }
            menus.put("10014", menu);
        }
    }

    /**
     * Falls back to the initial URL while the WebView has not yet reported one.
     */
    private String getCurrentUrl() {
        String u = webView.getUrl();
        if (TextUtils.isEmpty(u)) {
            u = url;
        }
        return u;
    }

    private void loadWhenVisible() {
        // All three must hold: visible to the user, view inflated and the page not yet loaded;
        // whichever of setUserVisibleHint or onViewCreated comes last performs the load.
        if (getUserVisibleHint() && viewCreated && !pageInitialized) {
            notifyMenuChanged();
            loadUrl(url);
            pageInitialized = true;
        }
    }

    /**
     * Throttled to one call per 1500 ms: with lastRefreshTime at 1000, a call at 2000 returns
     * early because 1000 < 1500, and lastRefreshTime stays 1000 since only accepted calls update
     * it.
     */
    public void refresh(boolean needReplease) {
        long now = System.currentTimeMillis();
        if (now - lastRefreshTime < 1500) {
            Logger.w("RJAbsWebViewFragment", "refresh time gap < 1500ms, just return");
            return;
        }
        lastRefreshTime = now;
        if (webView != null) {
            errorLayout.setVisibility(View.GONE);
            String curUrl = webView.getUrl();
            // The current page is reloaded only when it is an http(s) page; a forced refresh, no
            // URL yet, a file page or a data: error page all fall back to the initial URL.
            if (needReplease || TextUtils.isEmpty(curUrl) || !curUrl.startsWith("http") || curUrl.startsWith("data")) {
                curUrl = url;
            }
            Logger.d("RJAbsWebViewFragment", "refresh[" + viewName + "]: " + curUrl);
            webView.stopLoading();
            loadUrl(curUrl);
        }
        // Cleared even when there is no WebView, so the next onPageFinished shows the page again.
        loadError = false;
    }


    /**
     * Resolves a URL in a fixed order: file URLs load as given; otherwise the scheme is adjusted
     * and cookies synced, then the static and local page directories are each tried with the full,
     * decoded and query-stripped URL, and only then the network.
     */
    private void loadUrl(String url) {
        Logger.d("load: " + url);
        webView.removeCallbacks(loadRunnable);// 先去除再加载
        if (TextUtils.isEmpty(url)) {
            Logger.e("RJAbsWebViewFragment", "load url is empty");
            return;
        }

        // 本地文件原封不动加载
        if (url.startsWith("file://")) {
            webView.loadUrl(url);
            return;
        }

        // 否则需要进行https和http的切换
        HttpUrl parsed = HttpUrl.parse(url);
        // HttpUrl.parse returns null for anything that is not an http or https URL, which then
        // goes on unchanged.
        if (parsed != null) {
            parsed = NetUtils.applySsl(activity, parsed);
            if (parsed != null) {
                url = parsed.toString();
            }
        }

        // 打开web，先同步cookie
        NetUtils.syncCookies(activity, url);

        // These stay null when decoding fails or the URL does not ask to ignore its query, so the
        // later lookups with them find no page.
        String url_raw = null;
        String url_path = null;
        String url_param = null;
        try {
            url_raw = URLDecoder.decode(url, "utf-8");
            if (url.contains("ignore_query=yes")) {
                String[] split = url.split("\\?");
                if (split.length > 1) {
                    url_path = split[0];
                    url_param = "?" + split[1];
                } else {
                    url_path = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        File dir = FileUtil.getStaticAppPageDir(activity);
        // An empty page name means no local match, and the next candidate is tried.
        String page = FileUtil.getPage(dir, url);
        if (!TextUtils.isEmpty(page)) {
            loadPage(true, dir, page, "");
            return;
        }
        page = FileUtil.getPage(dir, url_raw);
        if (!TextUtils.isEmpty(page)) {
            loadPage(true, dir, page, "");
            return;
        }
        page = FileUtil.getPage(dir, url_path);
        if (!TextUtils.isEmpty(page)) {
            loadPage(true, dir, page, url_param);
            return;
        }

        // The local page directory is consulted only after all three static lookups fail.
        dir = FileUtil.getLocalAppPageDir(activity);
        page = FileUtil.getPage(dir, url);
        if (!TextUtils.isEmpty(page)) {
            loadPage(true, dir, page, "");
            return;
        }
        page = FileUtil.getPage(dir, url_raw);
        if (!TextUtils.isEmpty(page)) {
            loadPage(true, dir, page, "");
            return;
        }
        page = FileUtil.getPage(dir, url_path);
        if (!TextUtils.isEmpty(page)) {
            loadPage(true, dir, page, url_param);
            return;
        }

        // 本地缓存页面不存在，才走在线请求
        webView.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (RJUtils.isNetworkConnected(activity)) {
            webView.loadUrl(url);
        } else {
            // With no network the error layout replaces the page instead of letting the WebView
            // show its own error.
            errorLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        }
    }

    private void loadPage(boolean trySSL, File dir, String page, String query) {
        File indexFile = new File(dir, page + File.separator + "index.html");
        File indexFileSSL = new File(dir, page + File.separator + "index_ssl.html");
        // Local files are read fresh each time rather than from the WebView cache.
        webView.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (!trySSL || !indexFileSSL.exists()) {
            Logger.d("loadPage:" + indexFile);
            String url = "file://" + indexFile.getAbsolutePath();
            webView.loadUrl(url + query);
        } else {
            Logger.d("loadPageSSL:" + indexFileSSL);
            String url = "file://" + indexFileSSL.getAbsolutePath();
            webView.loadUrl(url + query);
        }
    }

    /**
     * Delivers one string to the page's app_js_hanler function; null is ignored.
     */
    private void sendToJs(String str) {
        if (debug) {
            Logger.d("RJAbsWebViewFragment", "js: " + str);
        }
        if (str != null) {
            try {
                // escape so the text stays inside the single-quoted JS string
                String escaped = str.replace("\\", "\\\\").replace("'", "\\'");
                // With the escaping above, it's becomes it\'s, so a quote in the payload cannot
                // end the JS string literal early.
                webView.loadUrl("javascript:app_js_hanler('" + escaped + "')");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posted by onViewCreated when delayInit is positive and removed by loadUrl and onDestroyView.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadUrl(url);
            pageInitialized = true;
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        // Pages send commands by calling prompt() with a JSON string. Unknown commands are
        // ignored, and a parse failure or a null command, which throws in the switch, is caught
        // and logged. The prompt is always answered with {} and true is returned, so no prompt
        // dialog is shown.
        @Override
        public boolean onJsPrompt(WebView view, String url, final String message, String defaultValue, final JsPromptResult result) {
            Gson gson = new Gson();
            if (debug) {
                Logger.d("RJAbsWebViewFragment", "onJsPrompt: " + message);
            }
            try {
                cmd = gson.fromJson(message, Cmd.class);
                switch (cmd.command) {
                    case "xfSynthesizeStop":
                        stopSynthesize();
                        break;
                    case "closeview":
                        // With a null argument closeView always finishes the host activity.
                        closeView(null);
                        break;
                    case "wordwrite":
                        openListenWordActivity(cmd.wordsGather);
                        break;
                    case "wordlisten":
                        // Without record permission the test starts later from
                        // onRequestPermissionsResult, which relies on cmd still holding this
                        // command.
                        if (lacksRecordPermission()) {
                            requestRecordPermission();
                        } else {
                            startWordTest();
                        }
                        break;
                    case "startEdit":
                        clearMenus();
                        break;
                    case "cancelEdit":
                        // Restores the default menus that startEdit removed and pushes them to the
                        // activity.
                        updateMenus();
                        if (activity != null) {
                            activity.onSetMenu(menus);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            result.confirm("{}");
            return true;
        }

        // The new WebView is never shown; it only catches the first navigation of the requested
        // window and hands that URL to the activity's openView.
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView newWebView = new WebView(view.getContext());
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    activity.openView(url);
                    return true;
                }
            });
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Confirmed before the toast so the page's alert() call returns at once.
            result.confirm();
            Logger.d("onJsAlert:" + message);
            if (activity != null) {
                activity.toast(message);
            }
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            if (debug) {
                Logger.d("RJAbsWebViewFragment", "onGeolocationPermissionsShowPrompt: " + origin);
            }
            // Denies the origin and, with retain false, does not remember the decision, so the
            // page will ask again next time.
            callback.invoke(origin, false, false);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (debug) {
                Logger.d("RJAbsWebViewFragment", "onPermissionRequest: " + request);
            }
            super.onPermissionRequest(request);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            setTitle(title);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (debug) {
                Logger.d("RJAbsWebViewFragment", "onShowCustomView: " + callback);
            }
            // Kept so onHideCustomView can tell the WebView the custom view is gone.
            customViewCallback = callback;
            videoLayout.setVisibility(View.VISIBLE);
            videoLayout.addView(view);
            enterFullScreen();
        }

        @Override
        public void onHideCustomView() {
            if (debug) {
                Logger.d("RJAbsWebViewFragment", "onHideCustomView");
            }
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }
            videoLayout.setVisibility(View.GONE);
            exitFullScreen();
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            if (debug) {
                Logger.d("RJAbsWebViewFragment", "onShowCustomView: requestedOrientation=" + requestedOrientation + ", " + callback);
            }
            // The requested orientation is ignored; full screen always switches to landscape.
            onShowCustomView(view, callback);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress is scaled by 100 before it reaches the progress view, so 45 becomes 4500.
            progressBar.updateProgress(newProgress * 100);
        }
    };

    /**
     * Paired with exitFullScreen, which restores portrait when the custom view hides.
     */
    private void enterFullScreen() {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            activity.setFullScreen();
        }
    }

    private void exitFullScreen() {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            activity.quitFullScreen();
        }
    }

    /**
     * Finishes the activity when no target is given or the target matches this fragment's view
     * name.
     */
    private void closeView(String url) {
        if (TextUtils.isEmpty(url) || viewName.equals(url)) {
            activity.finish();
        }
    }

    public void sendWxShare() {
        sendToJs("{\"command\" : \"wxshpaare\"}");
    }

    public void sendMenuClicked(String id) {
        // The id is inserted without quotes, so a numeric id like 10014 arrives in the JSON as a
        // number.
        sendToJs("{\"command\" : \"menuclicked\",\"id\" : " + id + "}");
    }

    // 发送页面状态pause, resume，通知网页监听
    private void sendViewState(String state) {
        // Produces JSON such as {"command":"viewstate","state":"pause"}; the key order depends on
        // HashMap iteration and may differ.
        Gson gson = new Gson();
        HashMap<String, String> map = new HashMap<>();
        map.put("command", "viewstate");
        map.put("state", state);
        sendToJs(gson.toJson(map));
    }

    /**
     * A command without names clears every tracked name; otherwise only the names it lists are
     * removed, and absent ones are skipped.
     */
    private void removeMessages(Cmd cmd) {
        if (cmd == null || cmd.message_name == null || cmd.message_name.length == 0) {
            messageNames.clear();
        } else {
            for (String s : cmd.message_name) {
                if (messageNames.contains(s)) {
                    messageNames.remove(s);
                }
            }
        }
    }

    private SynthesizeProgressListener synthesizeListener = new SynthesizeProgressListener() {
        @Override
        public void setOnProgressListener(int position) {
            // The progress view stays visible at 50 from speakWords until the synthesizer reports
            // 100.
            if (position == 100) {
                progressLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void setOnPlayFinishedListener() {
            // Tells the page that playback has finished.
            sendToJs("{\"command\" : \"xfSynthesizeFinished\"}");
        }
    };

    private void stopSynthesize() {
        // Acts on the synthesizer created by the most recent speakWords call.
        synthesizer.stopSynthesize();
    }

    /**
     * The command's port chooses between spoken dictation and the listen-and-say record popup; any
     * other port does nothing.
     */
    private void startWordTest() {
        if ("NewWordsTest".equals(cmd.port)){
            speakWords(cmd.wordList);
        }else if ("ListenAndSay".equals(cmd.port)){
            showRecordWords(cmd.wordList);
        }
    }

    /**
     * 请求录音权限
     */
    private void requestRecordPermission() {
        // The request code 10101 matches the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 10101);
    }

    /**
     * 是否缺少录音权限
     */
    private boolean lacksRecordPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private void openListenWordActivity(WordsGather wordsGather) {
        // Only the first unit of the gathered words goes to the test activity; its words list is
        // cast to ArrayList so it can travel as a parcelable extra.
        UnitOfWords word = wordsGather.getUnits().get(0);
        String unit_name = word.getUnit_name();
        String unit_id = word.getUnit_id();
        ArrayList<UnitOfWords.WordsBean> words = (ArrayList<UnitOfWords.WordsBean>) word.getWords();
        Intent intent = new Intent(activity, ListenWordActivity.class);
        intent.putExtra("unit_name", unit_name);
        intent.putExtra("unit_id", unit_id);
        intent.putParcelableArrayListExtra("words", words);
        // Its result returns through onActivityResult, which forwards it to the page.
        startActivityForResult(intent, 1001);
    }

    private void showRecordWords(List<Cmd.words> wordList) {
        showRecordPopWindow(wordList);
    }

    private void showRecordPopWindow(List<Cmd.words> wordList) {
        // Each call creates a new popup and replaces the reference, so onDetach destroys only the
        // latest one.
        recordPopWindow = new RecordPopWindow(getActivity(), wordList);
        recordPopWindow.showPopupWindow();
    }

    /**
     * Builds phoneme markup for the synthesizer: a single word is spoken on its own, while in a
     * longer list each word is preceded by its position from pinyinTable and followed by a 1500 ms
     * pause. An empty list leaves the text empty.
     */
    private void speakWords(List<Cmd.words> wordList) {
        synthesizer = new XFSynthesize(getActivity());
        StringBuilder stringBuilder = new StringBuilder();
        String text = "";
        if (wordList.size() == 1) {
            Cmd.words words = wordList.get(0);
            text = "<?xml version=\"1.0\" encoding=\"GB2312\"?>" +
                    "<speak>" +
                    "<phoneme py=" + words.spell + ">" + words.word + "</phoneme>" +
                    "</speak>";
        } else if (wordList.size() > 1) {
            int i = 0;
            for (Cmd.words words : wordList) {
                String num = "";
                // Positions from 10 speak entry 9 and then entry i % 10: i = 13 gives entry 9
                // followed by entry 3, while i = 4 gives entry 4 alone.
                if (i >= 10) {
                    num = "<phoneme py=" + pinyinTable[9][1] + ">" + pinyinTable[9][0] + "</phoneme>" + "<phoneme py=" + pinyinTable[i % 10][1] + ">" + pinyinTable[i % 10][0] + "</phoneme>" + "<break time=\"200ms\"/>";
                } else {
                    num = "<phoneme py=" + pinyinTable[i][1] + ">" + pinyinTable[i][0] + "</phoneme>" + "<break time=\"200ms\"/>";
                }
                String word = "<phoneme py=" + words.spell + ">" + words.word + "</phoneme>" + "<break time=\"1500ms\"/>";
                stringBuilder.append(num + word);
                i += 1;
            }
            text = "<?xml version=\"1.0\" encoding=\"GB2312\"?>" +
                    "<speak>" +
                    stringBuilder.toString() +
                    "</speak>";
        }
        synthesizer.startSynthesize(text);
        // The listener is attached after startSynthesize, so progress and finish events are
        // reported through synthesizeListener.
        synthesizer.setOnSynthesizeListener(synthesizeListener);
        progressLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setStroke(true);
        // Shows the progress view at a fixed 50 while synthesis runs; the listener hides it at
        // 100.
        progressBar.setProgress(50);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. The request code is not checked, so any OK result carrying
        // these extras is forwarded to the page as JSON.
        if (resultCode == -1) {
            String cmdType = data.getStringExtra("cmd_type");
            String unitId = data.getStringExtra("unit_id");
            ArrayList testList = data.getParcelableArrayListExtra("all_words_result");
            ListenWorldResult result = new ListenWorldResult();
            result.setCommand(cmdType);
            result.setUnitId(unitId);
            result.setTestList(testList);
            Gson gson = new Gson();
            String json = gson.toJson(result);
            sendToJs(json);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 10101) {
            // Only RECORD_AUDIO is requested with 10101, so grantResults holds a single entry.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // After a denial, shouldShowRequestPermissionRationale returns false when the
                // system will no longer show the permission prompt, so the dialog offers the app's
                // settings screen instead.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("获取录音权限失败,将导致部分功能无法正常使用，需要到设置页面手动授权")
                            .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {

                                }
                            }).show();
                }
                // The toast is shown on every denial, whether or not the settings dialog appears.
                Toast.makeText(getActivity().getApplicationContext(), "请打开录音权限", Toast.LENGTH_SHORT).show();
            } else {
                // Once the permission is granted, the test asked for by the stored cmd goes ahead.
                startWordTest();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Empty titles are ignored, and nothing happens while detached.
     */
    protected void setTitle(String title) {
        if (activity != null && !TextUtils.isEmpty(title)) {
            activity.onSetTitle(title);
        }
    }

    /**
     * Menus whose action is hide are left out; a null list restores the defaults from updateMenus.
     * Either way the activity is notified afterward.
     */
    private void setMenus(Cmd.Menu[] menuList) {
        if (menuList != null) {
            menus.clear();
            for (Cmd.Menu menu : menuList) {
                if (TextUtils.isEmpty(menu.action) || !menu.action.equals("hide")) {
                    menus.put(menu.id, menu);
                }
            }
        } else {
            updateMenus();
        }
        notifyMenuChanged();
    }

    public void notifyMenuChanged() {
        if (activity != null) {
            activity.onSetMenu(menus);
        }
    }

    private void clearMenus() {
        menus.clear();
        notifyMenuChanged();
    }

    private WebViewClient webViewClient = new WebViewClient() {
        // Each new navigation resets the menus to the defaults for this view before the page can
        // set its own.
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.d("RJAbsWebViewFragment", "onPageStarted: " + url);
            setMenus(null);
            setTitle("");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.d("RJAbsWebViewFragment", "onPageFinished: " + url);

            // A load error that happened during this navigation keeps the WebView hidden even
            // though the page finished.
            webView.setVisibility(loadError ? View.INVISIBLE : View.VISIBLE);
            // A data: URL is treated as the WebView's error page.
            if (url.startsWith("data")) {
                Logger.w("RJAbsWebViewFragment", "error page");
                errorLayout.setVisibility(View.VISIBLE);
            } else if (url.startsWith("http") || url.startsWith("file")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    setTitle(view.getTitle());
                }

                // Cookies the page received are saved through NetUtils after each page load.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (activity != null && !TextUtils.isEmpty(cookie)) {
                    NetUtils.saveCookie(activity, url, cookie);
                }

                Logger.i("RJAbsWebViewFragment", "init bridge");
                // Calls the page's android_app_ready hook so the page knows the native bridge is
                // ready.
                String loadUrl = "javascript:android_app_ready()";
                view.loadUrl(loadUrl);
                if (activity != null) {
                    activity.onPageFinished();
                }
            } else {
                Logger.w("RJAbsWebViewFragment", "not http or file, just return");
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Any request ending in this font name is served from the app's assets; if the asset
            // cannot be opened, the request falls through to the network.
            if (url.endsWith("FZKTJW.TTF")) {
                try {
                    InputStream is = view.getContext().getAssets().open("html/FZKTJW.TTF");
                    return new WebResourceResponse("application/octet-stream", "utf-8", is);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.e("RJAbsWebViewFragment", "onReceivedError: " + errorCode + ", description: " + description + ", failingUrl: " + failingUrl);
            // Hides the WebView and shows the error layout; refresh clears the flag and hides the
            // layout again.
            loadError = true;
            webView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error cancels the load rather than proceeding.
            handler.cancel();
        }
    };
}
