/*
 * Submits one sentence's test result. create takes the sentence entity and an Integer difficulty.
 * submitSimpleOralTest sends the entity's latest audio URL, audio duration, evaluation JSON and
 * score with op_path oral.spokenmanager.submitsimpleoraltest, and decodes the reply as a plain
 * Object.
 */
package com.pelbelor.fep.aphone.spoken.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

/**
 * 句子测试（听说）提交句子结果接口
 */
public class SubmitSentenceResultRequest extends RequestFactory {

    @Override
    public Request create(Object... params) {
        LessonSentenceEntity entity = (LessonSentenceEntity) params[0];
        return SubmitSentenceResultRequest.submitSimpleOralTest(entity, (int) params[1]);
    }

    /**
     * 句子测试（听说）提交句子结果接口
     */
    public static Request submitSimpleOralTest(LessonSentenceEntity entity, int origin) {
        Map<String, Object> params = new HashMap<>();
        // source_type is always 1 here, whereas the whole-lesson submission takes it from a
        // PracticeMode.
        params.put("source_type", 1);
        params.put("lesson_id", entity.lesson_id);
        params.put("sentence_id", entity.sentence_id);
        params.put("audio_url", entity.last_audio_url);
        params.put("audio_span_time", entity.last_audio_span_time);
        // result_json is filled from last_yun_json, so the payload key and the entity field go by
        // different names.
        params.put("result_json", entity.last_yun_json);
        params.put("score", entity.last_score);
        //难度系数
        params.put("difficlty_degree", origin);
        params.put("op_path", "oral.spokenmanager.submitsimpleoraltest");
        TypeToken<Object> type = new TypeToken<Object>() {
        };
        return new GenericRequest(type).requestWithHostF(params);
    }
}
