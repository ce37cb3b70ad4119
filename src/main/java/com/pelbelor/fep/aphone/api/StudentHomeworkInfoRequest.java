/*
 * Builds the request for one homework's detail by homework_id and parses the reply as
 * HomeworkDetailEntity; create takes the id from its first argument.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.HomeworkDetailEntity;

import java.util.HashMap;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

/**
 * 类名: StudentHomeworkInfoRequest.java
 * 描述: 获作业信息
 */
public class StudentHomeworkInfoRequest extends RequestFactory {


    public Request getStudentHomeworkInfo(int homeworkId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("homework_id", homeworkId);
        params.put("op_path", "exercise.shomework.getstudenthomeworkinfo"); // 我的作业


        TypeToken<HomeworkDetailEntity> type = new TypeToken<HomeworkDetailEntity>() {};
        GenericRequest<HomeworkDetailEntity> genericRequest = new GenericRequest<>(type);
        // No student id is sent, unlike the report requests that add
        // OwnApplicationLike.getUserId().
        return genericRequest.requestWithHostF(params);
    }

    @Override
    public Request create(Object... args) {
        return getStudentHomeworkInfo((int)args[0]);
    }
}
