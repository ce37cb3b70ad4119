/*
 * Builds a request that sends praise statuses for dubs under one catalog, material and module,
 * asking for a fixed first page of 20; the reply is read as a plain Object.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddDubPraiseRequest extends RequestFactory {

    @Override
    public Request create(Object... args) {
        // Takes five arguments in this order: catalog id, dub id list, status list, material id
        // and module id. The list casts are unchecked, so a wrong element type only shows up
        // later, when the lists are read.
        return addDubPraise((Integer) args[0],
                (ArrayList<Integer>) args[1],
                (ArrayList<Integer>) args[2], (Integer) args[3], (Integer) args[4]);
    }

    public static Request addDubPraise(int catalog_id, ArrayList<Integer> dub_ids,
                                        ArrayList<Integer> status, int material_id, int module_id) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("catalog_id", catalog_id);
        // The map holds the caller's own list objects, so changing those lists before the request
        // goes out changes what it carries.
        params.put("dub_ids", dub_ids);
        params.put("status", status);
        params.put("material_id", material_id);
        params.put("module_id", module_id);
        // Paging is fixed, with page_no 0 and page_size 20 on every call.
        params.put("page_no", 0);
        params.put("page_size", 20);
        params.put("op_path", "course.dub.adddubpraise");

        TypeToken<Object> typeToken = new TypeToken<Object>() {
        };
        return new GenericRequest<Object>(typeToken).requestWithHostF(params);
    }
}
