/*
 * Requests the star count for one caller-supplied user id as a StudentStarCountEntity from
 * ketangbao.star.getstarcountbyuid. The request goes through requestWithHostE, and create unwraps
 * the id from its parameter array.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.mclass.StudentStarCountEntity;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

public class StarCountRequest extends RequestFactory{

    public static Request getStarCountByUid(long user_id) {
        Map<String, Object> queries = new HashMap<String, Object>();
        queries.put("user_id", user_id);
        queries.put("op_path", "ketangbao.star.getstarcountbyuid");
        TypeToken<StudentStarCountEntity> type2 = new TypeToken<StudentStarCountEntity>() {
        };
        return new GenericRequest<StudentStarCountEntity>(type2).requestWithHostE(queries);
    }

    @Override
    public Request create(Object... params) {
        // The argument must be boxed as a Long; passing an Integer such as 5 throws
        // ClassCastException instead of widening.
        return getStarCountByUid((Long) params[0]);
    }
}
