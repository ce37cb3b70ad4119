/*
 * Requests the PK ranking list for the current user's class as StudentRankEntity rows. It takes no
 * caller input: the class id comes from the cached user info and the type is fixed, so create
 * ignores any parameters passed to it.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.mclass.StudentRankEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

public class ClassPkRankingRequest extends RequestFactory{
    public static Request getClassPkRanking() {
        Map<String, Object> queries = new HashMap<String, Object>();
        queries.put("class_id", OwnApplicationLike.getUserInfo().class_id);
        // type is hard-coded to 1, so no other ranking type can be requested through this class.
        queries.put("type", 1);
        queries.put("op_path", "group.classmanage.getclasspkranking");
        TypeToken<List<StudentRankEntity>> type2 = new TypeToken<List<StudentRankEntity>>() {
        };
        return new GenericRequest<List<StudentRankEntity>>(type2).requestWithHostF(queries);
    }

    @Override
    public Request create(Object... params) {
        // Any supplied params are ignored.
        return getClassPkRanking();
    }
}
