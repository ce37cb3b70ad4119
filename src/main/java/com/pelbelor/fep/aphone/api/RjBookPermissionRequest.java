package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.RJBookPermissionEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.BaseRequest;
import zhl.common.request.Request;

public class RjBookPermissionRequest extends BaseRequest{

	public static Request getRjBookPermissionList() {
		Map<String, Object> queries = new HashMap<String, Object>();
		queries.put("op_path", "pay.rjbook.getuserrjbooklist");
		TypeToken<List<RJBookPermissionEntity>> type = new TypeToken<List<RJBookPermissionEntity>>(){};
		return new GenericRequest<List<RJBookPermissionEntity>>(type).requestByOpPath(queries);
	}

	@Override
	public Request buildRequest(Object... params) {
		return getRjBookPermissionList();
	}
}
