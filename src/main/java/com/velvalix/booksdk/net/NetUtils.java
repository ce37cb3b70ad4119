/*
 * Builds every server address from a base URL that is read from system properties on each call, so
 * a changed property takes effect on the next request. A single OkHttpClient is created on first
 * use and shared, and BookSdkManager derives a longer-timeout client from it. Cookies saved per
 * host in preferences are copied into the WebView CookieManager before a page loads. applySsl
 * moves same-host URLs to the base's scheme and port.
 */
package com.velvalix.booksdk.net;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.velvalix.booksdk.PreferenceUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * SDK 的网络地址和 http 客户端。
 * 服务器地址来自设置: 系统属性 {@value #PROPERTY}, 未设置时用 {@value #FALLBACK_PROPERTY}(app 后端的设置),
 * 都未设置时为本机 {@value #DEFAULT_URL}; 每次使用时读取。
 */
public class NetUtils {
    public static final String PROPERTY = "booksdk.url";
    static final String FALLBACK_PROPERTY = "backend.url";
    static final String DEFAULT_URL = "http://127.0.0.1:8765";

    /**
     * Shared by the whole process and built once under the class lock.
     */
    private static OkHttpClient okHttpClient;

    public static OkHttpClient getOkHttpClient(Context context) {
        if (okHttpClient == null) {
            synchronized (NetUtils.class) {
                if (okHttpClient == null) {
                    okHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return okHttpClient;
    }

    /**
     * 服务器地址(网页和 app 接口)
     */
    public static String getBaseHttpsUrl(Context context) {
        return getBaseUrl();
    }

    private static String getBaseUrl() {
        String url = System.getProperty(PROPERTY);
        // An empty primary property counts as unset, so lookup moves on to the fallback property
        // and then to the default.
        if (TextUtils.isEmpty(url)) {
            url = System.getProperty(FALLBACK_PROPERTY);
        }
        return TextUtils.isEmpty(url) ? DEFAULT_URL : url;
    }

    /**
     * 出版社授权接口(access_token, auth, unbind)的地址
     */
    public static String getBaseRequestUrl(String plantformKey) {
        // For example, platform key abc gives the base followed by /plantform/abc.
        return getBaseUrl() + "/plantform/" + plantformKey;
    }

    public static String getBookListRequestUrl(Context context) {
        return getBaseHttpsUrl(context) + "/api/app/books";
    }

    public static String getBookInfoRequestUrl(String bookId) {
        return getBaseUrl() + "/api/app/book?book_id=" + bookId;
    }

    /**
     * 服务器上的网页按服务器地址的协议和端口打开(https 和 http 的切换)
     */
    public static HttpUrl applySsl(Context context, HttpUrl url) {
        HttpUrl base = HttpUrl.parse(getBaseHttpsUrl(context));
        // Only URLs on the base's host are changed. An unparsable base or a different host returns
        // the URL as it came.
        if (base == null || !base.host().equals(url.host())) {
            return url;
        }
        // Host, path and query stay the same. For example, an https base on port 8443 turns an
        // http URL on that host at port 80 into https at port 8443.
        return url.newBuilder().scheme(base.scheme()).port(base.port()).build();
    }

    /**
     * 网页保存下来的 cookie
     */
    public static void saveCookie(Context context, String url, String cookie) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed != null) {
            // Stored per host, so every path on a host shares one cookie string. An unparsable URL
            // saves nothing.
            PreferenceUtil.setSharePref(context, "cookie_" + parsed.host(), cookie);
        }
    }

    /**
     * 打开网页前把保存的 cookie 设给 WebView
     */
    public static void syncCookies(Context context, String url) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            return;
        }
        String cookie = PreferenceUtil.getSharePref(context, "cookie_" + parsed.host(), null);
        if (TextUtils.isEmpty(cookie)) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        // The saved string is split on ";" and each trimmed part is set on its own, so "a=1; b=2"
        // sets "a=1" and then "b=2".
        for (String item : cookie.split(";")) {
            cookieManager.setCookie(url, item.trim());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // flush exists from API 21 and writes the cookies to storage.
            cookieManager.flush();
        }
    }

    public static String getDefaultUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            // If WebSettings throws, the JVM's http.agent property is used instead.
            return System.getProperty("http.agent");
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any failure gives an empty string, not null.
            return "";
        }
    }
}
