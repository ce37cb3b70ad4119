/*
 * Submits one spoken-sentence result. It sends the entity's last recorded attempt (audio URL,
 * duration, result JSON, score), the lesson and sentence ids, the module and a coefficient level.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.api.GenericRequest;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class SubmitSimpleOralResult extends RequestFactory {

	@Override
	public Request create(Object... objs) {
		// Arguments are the entity, then level, then module_id.
		return submitSimpleOralResult((LessonSentenceEntity) objs[0],
				(Integer) objs[1], (Integer) objs[2]);
	}

	public static Request submitSimpleOralResult(LessonSentenceEntity entity, int level, int module_id){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("module_id", module_id);
		params.put("lesson_id", entity.lesson_id);
		// Values come from the entity's last_* fields, so whatever attempt was stored there last
		// is what gets sent.
		params.put("audio_url", entity.last_audio_url);
		params.put("audio_span_time", entity.last_audio_span_time);
		// The level argument travels under the key oral_coefficient.
		params.put("oral_coefficient", level);
		params.put("result_json", entity.last_yun_json);
		params.put("score", entity.last_score);
		params.put("sentence_id", entity.sentence_id);
		params.put("op_path", "course.inner.submitmodulesimpleoralresult");
		
		return new GenericRequest<Object>(new TypeToken<Object>(){}).requestWithHostF(params);
	}
}
