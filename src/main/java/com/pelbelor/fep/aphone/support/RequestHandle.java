/*
 * Lets an object send requests tagged with its own hashCode, so one cancel call drops every
 * request it sent; VipGiftController inherits this.
 */
package com.pelbelor.fep.aphone.support;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestSender;

/**
 * 以自身 hashCode 标记请求，cancel 时可一并取消
 */
public class RequestHandle {
    public void execute(Request request, RequestCallback callback){
        request.setTag(hashCode());
        RequestSender.send(request,callback);
    }
    public void cancel(){
        RequestSender.cancelByTag(hashCode());
    }
}
