/*
 * Builds the request that submits a course dubbing homework. The catalog, module, homework, score,
 * time and item type come from a CourseResourceEntity, and the dub id is added separately.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;

import java.util.HashMap;

import zhl.common.request.Request;

public class CourseDubHomeworkRequest extends zhl.common.request.RequestFactory {

	public Request submitCourseDubHomework(CourseResourceEntity crs, int dub_id) {
		HashMap<String, Object> params = new HashMap<>();
		params.put("course_catalog_id", crs.catalog_id);
		params.put("course_module_id", crs.module_id);
		// The module type is always 9 here, whatever the entity holds; DubResultRequest sends the
		// same fields without this key.
		params.put("course_module_type", 9);
		params.put("dub_id", dub_id);
		params.put("homework_id", crs.homework_id);
		params.put("score", crs.score);
		params.put("spend_time", crs.spend_time);
		params.put("homework_item_type", crs.homework_item_type);
		params.put("op_path", "exercise.shomework.submithomeworkcoursedub");
		TypeToken<Object> typeToken = new TypeToken<Object>() {
		};
		return new GenericRequest<>(typeToken).requestWithHostF(params);
	}

	@Override
	public Request create(Object... params) {
		// params[0] must be a CourseResourceEntity and params[1] a boxed Integer, or the casts
		// throw ClassCastException.
		return submitCourseDubHomework((CourseResourceEntity) params[0], (int) params[1]);
	}
}
