/*
 * Requests the word result for one unit as a single Integer from
 * exercise.shomework.getunitwordresult using requestWithHostH. type_id is fixed at 1, so only the
 * unit id changes between calls.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

public class UnitWordResultRequest extends RequestFactory{

	public static Request getUnitWordResult(int unit_id) {
		Map<String, Object> queries = new HashMap<String, Object>();
		queries.put("unit_id", unit_id);
		queries.put("type_id", 1);
		queries.put("op_path", "exercise.shomework.getunitwordresult");
		// The target type is Integer, so the reply is read as a boxed number rather than an
		// entity.
		TypeToken<Integer> type = new TypeToken<Integer>() {};
		return new GenericRequest<Integer>(type).requestWithHostH(queries);
	}

	@Override
	public Request create(Object... params) {
		return getUnitWordResult((Integer) params[0]);
	}
}
