/*
 * Fetches a lesson's highest oral result. create takes the lesson id as its first argument, and
 * getHighestOralResult sends it with op_path oral.spokenmanager.gethighestoralresult.
 */
package com.pelbelor.fep.aphone.spoken.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.spoken.LessonPKResultEntity;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class LessonTopResultRequest extends RequestFactory {

    @Override
    public Request create(Object... params) {
        int lessonId = (int) params[0];
        return LessonTopResultRequest.getHighestOralResult(lessonId);
    }

    /**
     * 查看课程下最高音频数据请求接口
     */
    public static Request getHighestOralResult(int lesson_id) {
        Map<String, Object> params = new HashMap<>();
        params.put("lesson_id", lesson_id);
        params.put("op_path", "oral.spokenmanager.gethighestoralresult");
        // The reply is decoded as the same LessonPKResultEntity that the PK and test result
        // requests use, so a change to that type affects all of them.
        TypeToken<LessonPKResultEntity> type = new TypeToken<LessonPKResultEntity>() {
        };
        return new GenericRequest(type).requestWithHostF(params);
    }
}
