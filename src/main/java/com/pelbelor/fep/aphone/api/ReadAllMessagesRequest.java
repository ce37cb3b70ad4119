/*
 * Sends message_type with op_path message.notify.readallmessage through requestWithHostC; the
 * response is typed only as Object.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.Map;

public class ReadAllMessagesRequest extends RequestFactory {
    @Override
    public Request create(Object... params) {
        // params[0] must be a boxed Integer, or the cast fails.
        return readAllMessages((int) params[0]);
    }

    public static Request readAllMessages(int type) {
        Map<String, Object> params = new HashMap<>();
        params.put("message_type", type);
        params.put("op_path", "message.notify.readallmessage");

        TypeToken objectType = new TypeToken<Object>() {
        };

        return new GenericRequest<>(objectType).requestWithHostC(params);
    }
}
