/*
 * Fetches one page of class messages as StudentMessageEntity rows from
 * group.classmanage.getmessagelist. The caller picks the read filter and the page number, while
 * the page size is fixed here; create maps the factory's positional array onto the builder.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.mclass.StudentMessageEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;


public class ClassMessageListRequest extends RequestFactory {
    public static Request getClassMessageList(int is_read, int page_no) {
        Map<String, Object> queries = new HashMap<String, Object>();
        // The is_read argument is sent under the key type.
        queries.put("type", is_read);
        queries.put("page_no", page_no);
        // The page size is fixed at 20 and callers cannot change it.
        queries.put("page_size", 20);
        queries.put("op_path", "group.classmanage.getmessagelist");
        TypeToken<List<StudentMessageEntity>> type = new TypeToken<List<StudentMessageEntity>>() {
        };
        return new GenericRequest<List<StudentMessageEntity>>(type).requestWithHostF(queries);
    }

    @Override
    public Request create(Object... params) {
        // Positional: is_read, then page_no, both Integer.
        return getClassMessageList((Integer) params[0], (Integer) params[1]);
    }
}
