/*
 * Requests the dubbing record count as a single UserDubCountEntity. The user id comes from the
 * application when the request is built, so create takes no parameters and each call uses whatever
 * id the application reports at that moment.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.dubbing.UserDubCountEntity;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

public class DubRecordCountRequest extends RequestFactory{

	public static Request getDubRecordCount() {
		Map<String, Object> queries = new HashMap<String, Object>();
		// add_uid is filled from getUserId() and not from a caller argument.
		queries.put("add_uid", OwnApplicationLike.getUserId());
		queries.put("op_path", "course.dub.getdubrecordcount");
		TypeToken<UserDubCountEntity> type = new TypeToken<UserDubCountEntity>() {};
		return new GenericRequest<UserDubCountEntity>(type).requestWithHostF(queries);
	}

	@Override
	public Request create(Object... params) {
		return getDubRecordCount();
	}
}
