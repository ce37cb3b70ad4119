/*
 * Fetches one page of a class's students as StudentEntity rows. Unlike the other class requests
 * here, the caller supplies the class id and the page size, so it can list any class with any page
 * length.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.mclass.StudentEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

public class StudentListRequest extends RequestFactory {

    public static Request getStudentList(int class_id, int page_no, int page_size) {
        Map<String, Object> queries = new HashMap<String, Object>();
        queries.put("class_id", class_id);
        queries.put("page_no", page_no);
        queries.put("page_size", page_size);
        // id_type is always sent as 1.
        queries.put("id_type", 1);
        queries.put("op_path", "group.classmanage.getstudentlist");
        TypeToken<List<StudentEntity>> type = new TypeToken<List<StudentEntity>>() {
        };
        return new GenericRequest<List<StudentEntity>>(type).requestWithHostF(queries);
    }

    @Override
    public Request create(Object... params) {
        // Positional: class_id, page_no, page_size, each an Integer.
        return getStudentList((Integer) params[0], (Integer) params[1], (Integer) params[2]);
    }
}
