package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.MessageEn;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * Description：获取未读消息数量
 */
public class UnreadMessageCountRequest extends RequestFactory {

    /**
     * Uses requestWithHostC like MessageListRequest. The reply is a single MessageEn.MsgReadInfo,
     * not a list, and create() ignores any arguments.
     */
    public static Request fetchUnreadMessageCount() {
        Map<String, Object> params = new HashMap<>();
        params.put("op_path", "message.notify.getunreadmessagecount");
        TypeToken<MessageEn.MsgReadInfo> typeToken = new TypeToken<MessageEn.MsgReadInfo>(){};
        GenericRequest<MessageEn.MsgReadInfo> request = new GenericRequest<>(typeToken);
        return request.requestWithHostC(params);
    }

    @Override
    public Request create(Object... params) {
        return fetchUnreadMessageCount();
    }

}
