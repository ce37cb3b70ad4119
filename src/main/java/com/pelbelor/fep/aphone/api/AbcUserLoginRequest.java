/*
 * Builds the ABC user login request. The map carries only op_path, and the reply is parsed into an
 * ABCTimeUserInfoEntity through a TypeToken.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeUserInfoEntity;

import java.util.HashMap;

import zhl.common.request.Request;

public class AbcUserLoginRequest extends zhl.common.request.RequestFactory {

	public Request abcUserLogin() {
		HashMap<String, Object> params = new HashMap<>();
		params.put("op_path", "information.userinfo.abcuserlogin");
		TypeToken<ABCTimeUserInfoEntity> typeToken = new TypeToken<ABCTimeUserInfoEntity>() {
		};
		return new GenericRequest<>(typeToken).requestWithHostF(params);
	}

	@Override
	public Request create(Object... params) {
		// create ignores its arguments, so any params array is accepted, including an empty one.
		return abcUserLogin();
	}
}
