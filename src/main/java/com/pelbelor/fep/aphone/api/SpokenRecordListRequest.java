/*
 * Fetches one page of a user's spoken test records as StudentRecordEntity rows. The caller passes
 * the user id as a long, unlike the requests that read the current user from the application, so
 * any id given is queried.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.mclass.StudentRecordEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;


public class SpokenRecordListRequest extends RequestFactory {
    public static Request getSpokenRecordList(long user_id, int page_no) {
        Map<String, Object> queries = new HashMap<String, Object>();
        queries.put("user_id", user_id);
        queries.put("page_no", page_no);
        // The page size is fixed at 20.
        queries.put("page_size", 20);
        queries.put("op_path", "oral.spokenmanager.getuserorteslist");
        TypeToken<List<StudentRecordEntity>> type = new TypeToken<List<StudentRecordEntity>>() {
        };
        return new GenericRequest<List<StudentRecordEntity>>(type).requestWithHostF(queries);
    }

    @Override
    public Request create(Object... params) {
        // params[0] must be a Long, not an Integer: casting a boxed Integer to Long throws
        // ClassCastException even for small values.
        return getSpokenRecordList((Long) params[0], (Integer) params[1]);
    }

}
