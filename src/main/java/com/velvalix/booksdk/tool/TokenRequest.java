/*
 * Requests an access token for a user as soon as a subclass is constructed. The constructor queues
 * an asynchronous request to the user's access_token.json URL, bypassing the cache, and reports
 * the outcome through the two abstract methods. When errcode is "110", the user id, the token and
 * the active time are saved to preferences before callBack runs. Any other code goes to failBack
 * with the server's code and message, and a network failure or an exception while parsing gives
 * "9999". OkHttp runs these callbacks on a background thread, so UI work has to be handed to the
 * main thread.
 */
package com.velvalix.booksdk.tool;

import android.content.Context;

import com.google.gson.Gson;
import com.velvalix.booksdk.PreferenceUtil;
import com.velvalix.booksdk.bean.TokenBean;
import com.velvalix.booksdk.net.NetUtils;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;

import java.io.IOException;

public abstract class TokenRequest {

    /**
     * Runs after the token data has been saved to preferences.
     */
    public abstract void callBack(TokenBean tokenBean);

    /**
     * errorcode is either the server's errcode or "9999" for a network or parsing failure.
     */
    public abstract void failBack(String errorcode, String errormsg);

    public TokenRequest(final Context context, final String userid) {
        final OkHttpClient okHttpClient = NetUtils.getOkHttpClient(context);
        String url = NetUtils.getBaseRequestUrl(userid) + "/access_token.json";
        // An empty header set. Passing it through headers() replaces any headers already on the
        // request builder.
        Headers headers = new Headers.Builder()
                .build();
        // FORCE_NETWORK makes OkHttp skip any cached response, so a fresh token is always fetched
        // from the server.
        final Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(url)
                .headers(headers)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                failBack("9999", "网络请求失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // string() reads and consumes the body, so it can be read only once.
                    String jsonstr = response.body().string();
                    TokenBean tokenBean = new Gson().fromJson(jsonstr, TokenBean.class);
                    String errorcode = tokenBean.getErrcode();
                    String errormsg = tokenBean.getErrmsg();
                    // The comparison ignores case. A missing errcode makes this call throw, which
                    // ends in the catch below with code "9999".
                    if (tokenBean.getErrcode().equalsIgnoreCase("110")) {
                        PreferenceUtil.saveUserId(context, "user_id", userid);
                        PreferenceUtil.saveToken(context, userid, tokenBean.getAccess_token());
                        // The preference key is the user id joined directly with "active_token".
                        PreferenceUtil.setSharePref(context, userid + "active_token", tokenBean.getActive_time());
                        callBack(tokenBean);
                    } else {
                        failBack(errorcode, errormsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // String.valueOf turns a null exception message into the text "null", so
                    // failBack always receives a non-null message.
                    failBack("9999", String.valueOf(e.getMessage()));
                }
            }
        });
    }

}
