/*
 * Builds the request that submits the score report for one lesson of a homework. It sends the
 * homework id, lesson id and item type to "/exercise/shomework/submithomeworklessonscorereport".
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import zhl.common.request.Request;

public class LessonScoreReportRequest extends zhl.common.request.RequestFactory {

	public Request submitLessonScoreReport(int homework_id, int lesson_id, int homework_item_type) {
		HashMap<String, Object> params = new HashMap<>();
		params.put("homework_id", homework_id);
		params.put("lesson_id", lesson_id);
		params.put("homework_item_type", homework_item_type);
		params.put("op_path", "exercise.shomework.submithomeworklessonscorereport");
		TypeToken<Object> typeToken = new TypeToken<Object>() {
		};
		return new GenericRequest<>(typeToken).requestWithHostF(params);
	}

	@Override
	public Request create(Object... params) {
		// All three arguments must be boxed Integers, in the order homework_id, lesson_id,
		// homework_item_type.
		return submitLessonScoreReport((int) params[0], (int) params[1], (int) params[2]);
	}
}
