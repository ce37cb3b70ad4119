/*
 * Builds the request that opens the treasure box of one catalog, with the response data expected
 * as a TreasureBoxEntity.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.course.TreasureBoxEntity;
import com.pelbelor.fep.aphone.api.GenericRequest;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

/**
 * 提交开宝箱
 * 
 */
public class SubmitOpenBox extends RequestFactory {

	@Override
	public Request create(Object... objs) {
		// The argument is unboxed from Integer to int, so a null first argument throws
		// NullPointerException.
		return submitOpenBox((Integer) objs[0]);
	}

	/**
	 * Static, so callers can build the request directly without a factory instance.
	 */
	public static Request submitOpenBox(int catalog_id) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("catalog_id", catalog_id);
		params.put("op_path", "course.inner.submitopenbox");

		return new GenericRequest<TreasureBoxEntity>(
				new TypeToken<TreasureBoxEntity>() {
				}).requestWithHostF(params);

	}
}
