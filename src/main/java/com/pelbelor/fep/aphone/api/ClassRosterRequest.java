/*
 * Fetches the roster of the current user's class as RosterInfoEntity items from
 * ketangbao.class.getrosterinfo. It sends the request through requestWithHostE rather than the F
 * variant that most neighbouring requests use.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.mclass.RosterInfoEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

public class ClassRosterRequest extends RequestFactory{

	public static Request getRosterInfo() {
		Map<String, Object> queries = new HashMap<String, Object>();
		// Read when the request is built, so cached user info must already exist or this throws
		// NullPointerException.
		queries.put("class_id", OwnApplicationLike.getUserInfo().class_id);
		queries.put("op_path", "ketangbao.class.getrosterinfo");
		TypeToken<List<RosterInfoEntity>> type = new TypeToken<List<RosterInfoEntity>>() {};
		return new GenericRequest<List<RosterInfoEntity>>(type).requestWithHostE(queries);
	}

	@Override
	public Request create(Object... params) {
		// No parameters are read.
		return getRosterInfo();
	}
}
