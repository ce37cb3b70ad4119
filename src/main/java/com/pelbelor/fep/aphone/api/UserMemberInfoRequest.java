/*
 * Requests membership info as a UserMemberEntity for the user type the caller gives, via
 * requestByOpPath. No user id is added; only user_type and op_path are sent.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.UserMemberEntity;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

public class UserMemberInfoRequest extends RequestFactory{

	public static Request getUserMemberInfo(int user_type) {
		Map<String, Object> queries = new HashMap<String, Object>();
		queries.put("user_type", user_type);
		queries.put("op_path", "pay.member.getusermemberinfo");
		TypeToken<UserMemberEntity> type = new TypeToken<UserMemberEntity>() {};
		return new GenericRequest<UserMemberEntity>(type).requestByOpPath(queries);
	}

	@Override
	public Request create(Object... params) {
		// Expects one Integer, the user_type.
		return getUserMemberInfo((Integer) params[0]);
	}
}
