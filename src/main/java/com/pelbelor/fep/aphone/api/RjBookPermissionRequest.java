/*
 * Requests a list of RJBookPermissionEntity records from pay.rjbook.getuserrjbooklist. The query
 * carries no user id or other field beyond op_path, and create ignores its parameters.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.RJBookPermissionEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

public class RjBookPermissionRequest extends RequestFactory{

	public static Request getRjBookPermissionList() {
		Map<String, Object> queries = new HashMap<String, Object>();
		queries.put("op_path", "pay.rjbook.getuserrjbooklist");
		// The anonymous subclass captures List<RJBookPermissionEntity> so the reply can be
		// deserialized into that element type.
		TypeToken<List<RJBookPermissionEntity>> type = new TypeToken<List<RJBookPermissionEntity>>(){};
		return new GenericRequest<List<RJBookPermissionEntity>>(type).requestByOpPath(queries);
	}

	@Override
	public Request create(Object... params) {
		return getRjBookPermissionList();
	}
}
