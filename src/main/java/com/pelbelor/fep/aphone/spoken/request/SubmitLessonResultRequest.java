/*
 * Submits a whole-lesson test result. create unpacks the result entity, the practice mode and an
 * Integer. submitWholeOralTest copies the entity's lesson id, audio URLs, result JSONs, score,
 * star and audio durations into the request with op_path oral.spokenmanager.submitwholeoraltest,
 * and decodes the reply as an Integer.
 */
package com.pelbelor.fep.aphone.spoken.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.config.PracticeMode;
import com.pelbelor.fep.aphone.entity.spoken.LessonResultEntity;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

/**
 * 整课测试（听说）结果提交接口
 */
public class SubmitLessonResultRequest extends RequestFactory {

    @Override
    public Request create(Object... params) {
        LessonResultEntity entity = (LessonResultEntity) params[0];
        PracticeMode mode = (PracticeMode) params[1];
        // The third argument, named repeatVolume here and origin below, is the value sent as
        // difficlty_degree.
        int repeatVolume = (int) params[2];
        return SubmitLessonResultRequest.submitWholeOralTest(entity, mode, repeatVolume);
    }

    /**
     * 整课测试（听说）结果提交接口
     */
    public static Request submitWholeOralTest(LessonResultEntity entity, PracticeMode practiceMode, int origin) {
        Map<String, Object> params = new HashMap<>();
        params.put("lesson_id", entity.lesson_id);
        // Both entity and practiceMode must be non-null, or this line or the one above throws a
        // NullPointerException; source_type is whatever getCode returns for the mode.
        params.put("source_type", practiceMode.getCode());
        params.put("audio_urls", entity.last_score_urls);
        params.put("result_jsons", entity.last_score_jsons);
        params.put("score", entity.last_score);
        params.put("star", entity.star);
        params.put("audio_span_times", entity.audio_span_times);
        params.put("op_path", "oral.spokenmanager.submitwholeoraltest");
        params.put("difficlty_degree", origin);
        TypeToken<Integer> type = new TypeToken<Integer>() {
        };
        return new GenericRequest(type).requestWithHostF(params);
    }
}
