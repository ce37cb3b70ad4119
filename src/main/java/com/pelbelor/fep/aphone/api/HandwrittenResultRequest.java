/*
 * Builds the request that submits a handwritten homework result, identified only by homework_id,
 * and parses the reply as a plain Object.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import zhl.common.request.Request;

public class HandwrittenResultRequest extends zhl.common.request.RequestFactory {

    public Request submitHandwrittenResult(int homework_id) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("op_path", "exercise.shomework.submitnewhomeworkhandwrittenresult");
        params.put("homework_id", homework_id);
        TypeToken<Object> typeToken = new TypeToken<Object>() {
        };
        return new GenericRequest<>(typeToken).requestWithHostF(params);
    }

    @Override
    public Request create(Object... params) {
        // params[0] must be a boxed Integer; null or a Long throws on the (int) cast.
        return submitHandwrittenResult((int) params[0]);
    }

}
