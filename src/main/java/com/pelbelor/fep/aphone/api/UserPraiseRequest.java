/*
 * Builds the request that submits a praise for a user, with its type, source type and sub type, to
 * "/oral/spokenmanager/submituserpraise".
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import zhl.common.request.Request;

public class UserPraiseRequest extends zhl.common.request.RequestFactory {

	/**
	 * submitUserPraise:(点赞). <br/>
	 *
	 * @param user_id
	 * @param type
	 * @param source_type
	 * @param sub_type
	 */
	public static Request submitUserPraise(long user_id, int type, int source_type, int sub_type) {
		// The map is built fresh on each call, so nothing carries over between praise requests.
		HashMap<String, Object> params = new HashMap<>();
		params.put("user_id", user_id);
		params.put("type", type);
		params.put("source_type", source_type);
		params.put("sub_type", sub_type);
		params.put("op_path", "oral.spokenmanager.submituserpraise");
		TypeToken<Object> typeToken = new TypeToken<Object>() {
		};
		return new GenericRequest<>(typeToken).requestWithHostF(params);
	}

	@Override
	public Request create(Object... params) {
		// params[0] must be a Long and the rest boxed Integers; an Integer user id throws
		// ClassCastException.
		return submitUserPraise((long) params[0], (int) params[1], (int) params[2], (int) params[3]);
	}
}
