/*
 * Sends an id array with op_path message.notify.readmessage through requestWithHostC; the response
 * is typed only as Object.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.Map;

public class ReadMessagesRequest extends RequestFactory {
    @Override
    public Request create(Object... params) {
        // params[0] must itself be an int[]; an Integer[] or a List fails the cast.
        return readMessages((int[]) params[0]);
    }

    public static Request readMessages(int[] ids) {
        Map<String, Object> params = new HashMap<>();
        params.put("ids", ids);
        params.put("op_path", "message.notify.readmessage");

        TypeToken objectType = new TypeToken<Object>() {
        };

        return new GenericRequest<>(objectType).requestWithHostC(params);
    }
}
