/*
 * Builds a request recording that a resource was played, sending its type and resource id with an
 * untyped result.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

/**
 * 提交播放记录
 *
 */
public class SubmitPlayRecord extends RequestFactory {

	/**
	 * Unlike most sibling builders this is an instance method, so it is reached through create or
	 * an instance.
	 */
	public Request submitPlayRecord(int type, int resource_id) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", type);
		params.put("resource_id", resource_id);
		params.put("op_path", "course.dub.submitplayrecord");
		return new GenericRequest<Object>(new TypeToken<Object>() {
		}).requestWithHostF(params);
	}

	@Override
	public Request create(Object... objs) {
		// Expects exactly two Integer arguments, type then resource_id; a null throws
		// NullPointerException on unboxing.
		return submitPlayRecord((Integer) objs[0], (Integer) objs[1]);
	}
}
