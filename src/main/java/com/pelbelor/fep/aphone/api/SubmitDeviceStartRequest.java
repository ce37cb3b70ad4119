/*
 * Builds the device start-up report, which sends only the push-enabled flag and reads the reply as
 * an untyped Object.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class SubmitDeviceStartRequest extends RequestFactory {

    public static Request createRequest(int open) {
        HashMap<String,Object> params = new HashMap<>();
        // The int is passed through unchanged, so the caller chooses the values it uses for on and
        // off.
        params.put("if_open_push",open);
        params.put("op_path","information.userinfo.submitdevicestartinfo");

        TypeToken type = new TypeToken<Object>(){};
        return new GenericRequest(type).requestWithHostF(params);
    }

    @Override
    public Request create(Object... args) {
        return createRequest((int)args[0]);
    }
}
