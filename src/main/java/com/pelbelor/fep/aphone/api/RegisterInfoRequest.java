/*
 * Builds a getregisterinfo request from a phone number and a code. The builder is private, so
 * create is the only way in, and the reply type is left as Object.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

public class RegisterInfoRequest extends RequestFactory{

	private static Request getRegisterInfo(String phone, String code) {
		Map<String, Object> queries = new HashMap<>();
		queries.put("phone", phone);
		queries.put("code", code);
		queries.put("op_path", "information.userinfo.getregisterinfo");
		TypeToken<Object> typeToken = new TypeToken<Object>() {
		};
		// The diamond infers GenericRequest<Object> from the token.
		return new GenericRequest<>(typeToken).request(queries);
	}

	@Override
	public Request create(Object... params) {
		// Both params must be Strings, phone first and then code; a null element passes through
		// into the query as null.
		return getRegisterInfo((String) params[0], (String) params[1]);
	}
}
