/*
 * Requests purview entries for a grade and volume as a list of UserPurviewEntity. The caller
 * supplies the grade and volume and the application supplies the user id; the request is built
 * with requestByOpPath instead of a host-specific variant.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.UserPurviewEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

public class NewPurviewInfoRequest extends RequestFactory{

	public static Request getNewPurviewInfo(int grade_id, int volume) {
		Map<String, Object> queries = new HashMap<String, Object>();
		queries.put("grade_id", grade_id);
		queries.put("volume", volume);
		// Filled when the request is built, so it targets whichever user id the application
		// returns then.
		queries.put("user_id", OwnApplicationLike.getUserId());
		queries.put("op_path", "pay.member.getusernewpurviewinfo");
		TypeToken<List<UserPurviewEntity>> type = new TypeToken<List<UserPurviewEntity>>() {};
		return new GenericRequest<List<UserPurviewEntity>>(type).requestByOpPath(queries);
	}

	@Override
	public Request create(Object... params) {
		// Positional: grade_id, then volume, both Integer.
		return getNewPurviewInfo((Integer) params[0],(Integer) params[1]);
	}
}
