/*
 * Registers a notification token for a user id with the requestWithHostC variant, and reads the
 * reply as an untyped Object.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class SubmitNotifyTokenRequest extends RequestFactory {

    public static Request createRequest(long user_id, String token) {
        HashMap<String,Object> params = new HashMap<>();
        params.put("user_id",user_id);
        params.put("token",token);
        params.put("op_path","message.notify.submittoken");

        TypeToken type = new TypeToken<Object>(){};
        return new GenericRequest(type).requestWithHostC(params);
    }

    @Override
    public Request create(Object... args) {
        // Casts args[1] to long and args[2] to String. The slot must hold a boxed Long, because an
        // Integer there throws ClassCastException.
        return createRequest((long)args[1], (String)args[2]);
    }
}
