/*
 * Submits a live PK result. create casts its first argument to LessonPKResultEntity, and
 * submitLessonPkResult copies its outcome, gold counts, audio and score fields into the request
 * with op_path oral.spokenmanager.submitlessonpkresult. The reply is decoded as a plain Object.
 */
package com.pelbelor.fep.aphone.spoken.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.spoken.LessonPKResultEntity;
import com.pelbelor.fep.aphone.util.ScoreUtil;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class SubmitPkResultRequest extends RequestFactory {

    @Override
    public Request create(Object... params) {
        return SubmitPkResultRequest.submitLessonPkResult((LessonPKResultEntity) params[0]);
    }

    /**
     * 提交真人pk接口
     */
    public static Request submitLessonPkResult(LessonPKResultEntity entity) {
        Map<String, Object> params = new HashMap<>();
        params.put("pk_id", entity.pk_id);
        params.put("if_win", entity.if_win);
        params.put("pk_perfect_gold", entity.pk_perfect_gold);
        params.put("be_pk_perfect_gold", entity.be_pk_perfect_gold);
        params.put("lesson_id", entity.lesson_id);
        params.put("audio_urls", entity.audio_urls);
        // Some keys differ from the entity fields: audio_span_times comes from audio_span_timeStr
        // and score comes from pk_score.
        params.put("audio_span_times", entity.audio_span_timeStr);
        //难度系数
        int difficulty_degree = (int) (ScoreUtil.getOralTestRatio() * 100.0F);
        params.put("difficlty_degree", difficulty_degree);

        params.put("result_jsons", entity.result_jsons);
        params.put("score", entity.pk_score);
        params.put("star", entity.star);
        params.put("op_path", "oral.spokenmanager.submitlessonpkresult");
        TypeToken<Object> type = new TypeToken<Object>() {
        };
        return new GenericRequest(type).requestWithHostF(params);
    }
}
