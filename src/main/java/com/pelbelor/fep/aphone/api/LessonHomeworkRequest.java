/*
 * Builds the request that submits a course-lesson homework result. submitLessonHomework copies the
 * audio, recognition-result, score, star and course-position fields of a
 * LessonHomeworkResultEntity into a map and sends it through requestWithHostF, and the reply is
 * parsed as a plain Object.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.LessonHomeworkResultEntity;

import java.util.HashMap;

import zhl.common.request.Request;

public class LessonHomeworkRequest extends zhl.common.request.RequestFactory {

    public Request submitLessonHomework(LessonHomeworkResultEntity result) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("op_path", "exercise.shomework.submithomeworkcourselesson");
        // audio_span_times, audio_urls and result_jsons are passed in whatever form the entity
        // stores them; ReadTextRequest builds the same three keys itself as parallel arrays.
        params.put("audio_span_times", result.audio_span_times);
        params.put("audio_urls", result.audio_urls);
        params.put("course_catalog_id", result.course_catalog_id);
        params.put("course_module_id", result.course_module_id);
        params.put("course_module_type", result.course_module_type);
        params.put("homework_id", result.homework_id);
        params.put("lesson_id", result.lesson_id);
        params.put("result_jsons", result.result_jsons);
        params.put("score", result.score);
        params.put("spend_time", result.spend_time);
        params.put("star", result.star);
        params.put("homework_item_type", result.homework_item_type);
        TypeToken<Object> typeToken = new TypeToken<Object>() {
        };
        return new GenericRequest<Object>(typeToken).requestWithHostF(params);

    }

    @Override
    public Request create(Object... params) {
        // params[0] must be a LessonHomeworkResultEntity, or the cast throws ClassCastException.
        return submitLessonHomework((LessonHomeworkResultEntity) params[0]);
    }
}
