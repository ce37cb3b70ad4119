/*
 * Sends GET requests to the SDK's HTTPS API. The given parameters are URL-encoded into a query
 * string, appended to the base URL plus the api path, and the call runs asynchronously through
 * OkHttp. The raw response body goes to the callback on the main thread through
 * BaseRequest.postSuccess, and a network failure becomes error code 9999. getInstance keeps one
 * shared instance built from the application context.
 */
package com.velvalix.booksdk.request;

import android.content.Context;

import com.velvalix.booksdk.RJBookManager;
import com.velvalix.booksdk.callback.ReqCallBack;
import com.velvalix.booksdk.net.NetUtils;
import com.velvalix.booksdk.tool.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class ApiRequester extends BaseRequest {

    private Context context;
    private OkHttpClient client;
    private static ApiRequester instance;

    public ApiRequester(Context context) {
        super(context);
        this.context = context;
        client = NetUtils.getOkHttpClient(context);
    }

    public static ApiRequester getInstance(Context context) {
        if (instance == null) {
            synchronized (RJBookManager.class) {
                if (instance == null) {
                    // The singleton is built from the application context rather than the caller's
                    // context.
                    instance = new ApiRequester(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void requestWithParams(String api, HashMap<String, String> params, final ReqCallBack callback) {
        StringBuilder sBuilder = new StringBuilder();
        try {
            int i = 0;
            for (String key : params.keySet()) {
                String val = params.get(key);
                // "&" goes before every pair except the first, and only values are encoded. For
                // example, {a=1, b=x y} gives "a=1&b=x+y", in the HashMap's iteration order.
                if (i++ > 0) {
                    sBuilder.append("&");
                }
                sBuilder.append(String.format("%s=%s", key, URLEncoder.encode(val, "utf-8")));
            }

            String requestUrl = String.format("%s%s?%s",
                NetUtils.getBaseHttpsUrl(context), api, sBuilder.toString());
            Request request = new Request.Builder().url(requestUrl).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    postFailure(9999, "网络请求失败", callback);
                    Logger.e("RequestManager", e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is passed on unparsed, whatever the HTTP status, so callers parse
                    // it themselves.
                    String resposeStr = response.body().string();
                    postSuccess(resposeStr, callback);
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
