/*
 * Removes students from the signed-in teacher's class. The class id and the teacher's real name
 * come from the current user info, and the student ids and names come from the caller as strings.
 * Fixed id_type 1 and subject_id 2 are added, and the map is sent through requestWithHostF.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

/**
 * 教师移除学生
 */

public class RemoveStudentRequest extends RequestFactory {
    /**
     * 移除学生
     * @param student_ids 要移除的学生 id
     * @param student_real_names 要移除的学生的真实姓名
     */
    public static Request removeStudents(String student_ids,String student_real_names) {
        HashMap<String, Object> map = new HashMap<>();
        // getUserInfo() is called separately for class_id and real_name, so each value comes from
        // whatever user info is current at that read.
        map.put("class_id", OwnApplicationLike.getUserInfo().class_id);
        map.put("id_type", 1);
        map.put("real_name", OwnApplicationLike.getUserInfo().real_name);
        // Both student values are put into the map as given. They are not split, and nothing
        // checks that the two strings agree.
        map.put("student_ids", student_ids);
        map.put("student_real_names", student_real_names);
        map.put("subject_id", 2);
        map.put("op_path", "group.classmanage.removestudent");
        TypeToken<Object> type = new TypeToken<Object>(){};
        GenericRequest<Object> request = new GenericRequest<Object>(type);
        return request.requestWithHostF(map);
    }


    @Override
    public Request create(Object... objects) {
        // Expects two Strings, ids first and then names. Nulls pass the casts and are sent as null
        // values.
        return removeStudents((String) objects[0],(String) objects[1]);
    }
}
