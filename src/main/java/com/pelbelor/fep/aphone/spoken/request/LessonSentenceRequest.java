/*
 * Fetches the sentence list of one lesson. create takes the lesson id from its first argument, and
 * getSentenceData sends it with op_path oral.spokenmanager.getsentencedata through
 * requestWithHostF, decoding a List of LessonSentenceEntity.
 */
package com.pelbelor.fep.aphone.spoken.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class LessonSentenceRequest extends RequestFactory {

    @Override
    public Request create(Object... params) {
        // The argument must be an Integer; a null or any other boxed type fails this unboxing
        // cast.
        int lessonId = (int) params[0];
        return LessonSentenceRequest.getSentenceData(lessonId);
    }

    /**
     * 课程子句列表接口
     */
    public static Request getSentenceData(int lesson_id) {
        Map<String, Object> params = new HashMap<>();
        params.put("lesson_id", lesson_id);
        params.put("op_path", "oral.spokenmanager.getsentencedata");
        TypeToken<List<LessonSentenceEntity>> type = new TypeToken<List<LessonSentenceEntity>>() {
        };
        return new GenericRequest(type).requestWithHostF(params);
    }
}
