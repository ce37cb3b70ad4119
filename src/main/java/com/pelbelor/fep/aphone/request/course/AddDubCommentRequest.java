/*
 * Builds a request that posts a comment's text for one dub; the reply is parsed as a plain Object
 * because none of its fields are read here.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.Map;

public class AddDubCommentRequest extends RequestFactory {

    @Override
    public Request create(Object... args) {
        // Expects an Integer dub id followed by a String comment; an argument of any other type
        // throws ClassCastException.
        return addDubComment((Integer) args[0],
                (String) args[1]);
    }

    public static Request addDubComment(int dub_id, String content) {

        Map<String, Object> params = new HashMap<String, Object>();
        // content goes into the map as given, and HashMap accepts a null value, so nothing checks
        // for null or empty text here.
        params.put("content", content);
        params.put("dub_id", dub_id);
        params.put("op_path", "course.dub.adddubcomment");

        TypeToken<Object> typeToken = new TypeToken<Object>() {
        };
        return new GenericRequest<Object>(typeToken).requestWithHostF(params);
    }
}
