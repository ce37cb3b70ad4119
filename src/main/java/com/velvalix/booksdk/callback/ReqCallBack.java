/*
 * Callback contract for async requests: one success result, or an error code and message.
 */
package com.velvalix.booksdk.callback;

public interface ReqCallBack<T> {
    <T> void onReqSuccess(T o);

    void onReqFailed(int errcode,String errmsg);
}
