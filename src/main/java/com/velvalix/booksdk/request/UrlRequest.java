/*
 * Performs one uncached GET to a fixed URL and turns the JSON reply into a callback outcome. The
 * body must carry errcode and errmsg fields. Errcode 110 means success, and the whole body is then
 * parsed as a BookList; any other code goes to onReqFailed with errmsg. Network errors and
 * unparseable JSON both map to code 9999, each with its own message.
 */
package com.velvalix.booksdk.request;

import android.content.Context;

import com.velvalix.booksdk.bean.BookList;
import com.velvalix.booksdk.callback.ReqCallBack;
import com.velvalix.booksdk.net.NetUtils;
import com.velvalix.booksdk.tool.RJUtils;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlRequest extends BaseRequest {
    private String url;
    private Context context;

    public UrlRequest(Context context, String url) {
        super(context);
        this.context = context;
        this.url = url;
    }

    public void execute(final ReqCallBack callback) {
        // FORCE_NETWORK bypasses OkHttp's cache, so each call fetches a fresh reply.
        Request request = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(url).build();
        NetUtils.getOkHttpClient(context).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailure(9999, "网络请求失败", callback);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String jsonStr = response.body().string();
                    JSONObject json = new JSONObject(jsonStr);
                    String errcode = json.getString("errcode");
                    String errmsg = json.getString("errmsg");
                    // For example, {"errcode":"110",...} succeeds, while
                    // {"errcode":"401","errmsg":"m"} gives onReqFailed(401, "m").
                    if (Integer.parseInt(errcode) == 110) {
                        BookList bookList = RJUtils.parseJsonString(jsonStr, BookList.class);
                        postSuccess(bookList, callback);
                    } else {
                        postFailure(Integer.parseInt(errcode), errmsg, callback);
                    }
                } catch (JSONException e) {
                    postFailure(9999, "数据解析失败", callback);
                    e.printStackTrace();
                }
            }
        });
    }
}
