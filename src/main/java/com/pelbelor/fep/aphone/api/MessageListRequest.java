/*
 * Fetches a page of notification messages of one type, positioned by an add_time value. The reply
 * is parsed as a list of MessageEn. The page size is fixed by a public constant, and create
 * unpacks two Integer arguments.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.MessageEn;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description：获取按时间戳之前的消息
 */
public class MessageListRequest extends RequestFactory {

    /**
     * Every call sends this as page_size, so a page never asks for more than 20 messages.
     */
    public static final int PAGE_SIZE = 20;

    public static Request fetchMessages(int add_time, int message_type) {
        Map<String, Object> params = new HashMap<>();
        params.put("message_type", message_type);
        // A fixed type of 2 is sent alongside the caller's message_type.
        params.put("type", 2);
        params.put("add_time", add_time);
        params.put("page_size", PAGE_SIZE);
        params.put("op_path","message.notify.getmessage");
        TypeToken<List<MessageEn>> typeToken = new TypeToken<List<MessageEn>>(){};
        GenericRequest<List<MessageEn>> request = new GenericRequest<>(typeToken);
        return request.requestWithHostC(params);
    }

    @Override
    public Request create(Object... params) {

        // add_time is an int, so the caller must pass a boxed Integer; a Long timestamp fails the
        // cast with ClassCastException.
        int add_time = (int) params[0];
        int message_type = (int) params[1];

        return fetchMessages(add_time,message_type);
    }

}
