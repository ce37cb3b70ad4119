/*
 * Lets request classes deliver results on the main thread. Both post methods wrap the callback
 * call in a Runnable posted to a Handler on the main Looper. This way callbacks that start on
 * OkHttp worker threads run on the UI thread.
 */
package com.velvalix.booksdk.request;

import android.content.Context;
import android.os.Handler;

import com.velvalix.booksdk.callback.ReqCallBack;

public abstract class BaseRequest<T> {
    public Handler mainHandler;

    public BaseRequest(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public <T> void postSuccess(T data, ReqCallBack callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onReqSuccess(data);
            }
        });
    }

    public void postFailure(int code, String msg, ReqCallBack callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onReqFailed(code, msg);
            }
        });
    }
}
