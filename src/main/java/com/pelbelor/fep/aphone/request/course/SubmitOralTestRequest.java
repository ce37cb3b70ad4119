/*
 * Builds a request that submits a whole oral test result for a lesson, copying fields of a
 * LessonResultEntity plus a difficulty and module id into the parameters, and parses the reply as
 * an Integer.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.spoken.LessonResultEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 口语测试结果提交
 */
public class SubmitOralTestRequest extends RequestFactory {

    @Override
    public Request create(Object... args) {
        // Takes three arguments in this order: the LessonResultEntity, the difficulty degree and
        // the module id. A null result throws a NullPointerException when its fields are read.
        return submitOralTestResult((LessonResultEntity) args[0], (Integer) args[1], (Integer) args[2]);
    }

    public static Request submitOralTestResult(LessonResultEntity result, int difficulty_degree, int module_id) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("lesson_id", result.lesson_id);
        // The parameter names differ from the field names: last_score_urls goes out as audio_urls,
        // last_score_jsons as result_jsons, and last_score as score.
        params.put("audio_urls", result.last_score_urls);
        params.put("result_jsons", result.last_score_jsons);
        params.put("score", result.last_score);
        params.put("star", result.star);
        params.put("audio_span_times", result.audio_span_times);
        params.put("op_path", "course.inner.submitmodulewholeoraltestresult");
        params.put("module_id", module_id);
        params.put("difficulty_degree", difficulty_degree);
        TypeToken<Integer> typeToken = new TypeToken<Integer>() {
        };
        return new GenericRequest<Integer>(typeToken).requestWithHostF(params);
    }
}
