/*
 * Fetches the lessons of one source type, with the response data expected as a List of
 * OutwardLessonEntity.
 */
package com.pelbelor.fep.aphone.request.extend;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.outward.OutwardLessonEntity;
import com.pelbelor.fep.aphone.api.GenericRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

/**
 * 获取校外课课程
 * 
 */
public class LessonData extends RequestFactory {

	@Override
	public Request create(Object... objs){
		return getLessonData((Integer) objs[0]);
	}

	public static Request getLessonData(int source_type){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("source_type", source_type);
		params.put("op_path", "course.extend.getlessondata");
		// Gson's TypeToken, used as an anonymous subclass, keeps the List element type at runtime,
		// which erasure would otherwise drop.
		return new GenericRequest<List<OutwardLessonEntity>>(
				new TypeToken<List<OutwardLessonEntity>>() {
				}).requestWithHostF(params);
	}
}
