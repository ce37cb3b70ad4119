/*
 * Searches for classes matching a query string. The string is sent as query_condition through
 * requestWithHostF, and the reply is parsed into an ArrayList of ClassInfoEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.ClassInfoEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class GetClassExactRequest extends RequestFactory {
    /**
     * 获取班级列表
     */
    public Request getClassExact(String queryCondition) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("query_condition", queryCondition);
        map.put("op_path", "group.classmanage.getclassexact");
        // The token names ArrayList rather than List, so Gson builds an ArrayList and the generic
        // result type is ArrayList as well.
        TypeToken<ArrayList<ClassInfoEntity>> type = new TypeToken<ArrayList<ClassInfoEntity>>(){};
        GenericRequest<ArrayList<ClassInfoEntity>> request = new GenericRequest<>(type);
        return request.requestWithHostF(map);
    }


    @Override
    public Request create(Object... objects) {
        // objects[0] is cast to String. A null passes the cast and is sent as the query condition.
        return getClassExact((String) objects[0]);
    }
}
