/*
 * Builds the request that marks a handwritten-work homework as submitted, using only the homework
 * id and the requestWithHostH variant.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;


public class SubmitHandwrittenWorkRequest extends RequestFactory {
    public static Request createRequest(int homework_id) {
        HashMap<String,Object> params = new HashMap<>();
        params.put("homework_id",homework_id);
        params.put("op_path","exercise.shomework.submithandwrittenworkresult");

        TypeToken type = new TypeToken<Object>(){};
        // Uses the H host variant, like SubmitReadTextRequest and unlike the requestWithHostF
        // submissions.
        return new GenericRequest(type).requestWithHostH(params);
    }

	@Override
    public Request create(Object... args) {
        return createRequest((int)args[0]);
    }
}
