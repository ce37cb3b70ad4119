/*
 * Has the signed-in teacher claim a student. The student id comes from the caller, the class id
 * comes from the current user info, and the map goes out through requestWithHostE with an untyped
 * reply.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

/**
 * 教师认领学生
 */
public class ClaimRosterRequest extends RequestFactory {
    /**
     * 教师认领学生
     */
    public static Request claimRoster(long sid) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("sid", sid);
        // The class id is read from OwnApplicationLike.getUserInfo() when the request is built.
        // The claim therefore targets whatever class the current user holds at that moment.
        map.put("class_id", OwnApplicationLike.getUserInfo().class_id);
        map.put("op_path", "ketangbao.class.claimroster");

        TypeToken<Object> type = new TypeToken<Object>() {
        };
        GenericRequest<Object> request = new GenericRequest<Object>(type);
        return request.requestWithHostE(map);
    }

    @Override
    public Request create(Object... objects) {
        // objects[0] must be a Long. An Integer fails the unboxing cast.
        return claimRoster((long) objects[0]);
    }
}
