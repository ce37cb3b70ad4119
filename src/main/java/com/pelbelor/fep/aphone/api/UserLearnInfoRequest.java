/*
 * Requests learning info for a caller-supplied user id as a StudentInfoEntity from
 * oral.spokenmanager.getuserlearninfo, and create unwraps that id from the parameter array.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.mclass.StudentInfoEntity;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

public class UserLearnInfoRequest extends RequestFactory {


    public static Request getUserLearnInfo(long user_id) {
        Map<String, Object> queries = new HashMap<String, Object>();
        queries.put("user_id", user_id);
        queries.put("op_path", "oral.spokenmanager.getuserlearninfo");
        TypeToken<StudentInfoEntity> type = new TypeToken<StudentInfoEntity>() {};
        return new GenericRequest<StudentInfoEntity>(type).requestWithHostF(queries);
    }

    @Override
    public Request create(Object... params) {
        // The id must arrive as a Long; an Integer element throws ClassCastException.
        return getUserLearnInfo((Long) params[0]);
    }
}
