/*
 * Builds a request for one lesson's entity by id, parsed into a LessonBookEntity, with no listener
 * and no local parameters beyond the id.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.course.LessonBookEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 课本
 */
public class LessonBookRequest extends RequestFactory {

	@Override
	public Request create(Object... args) {
		return getLessonBook((Integer) args[0]);
	}

	public static Request getLessonBook(final int lesson_id) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("lesson_id", lesson_id);
		params.put("op_path", "course.inner.getlessonentitybyid");
		TypeToken<LessonBookEntity> entityType = new TypeToken<LessonBookEntity>() {
		};
		// No response listener is attached, so the parsed entity reaches callers as the server
		// sent it.
		return new GenericRequest<LessonBookEntity>(entityType).requestWithHostF(params);
		
	}
}
