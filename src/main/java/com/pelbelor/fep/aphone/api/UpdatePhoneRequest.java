/*
 * Builds the phone number change request, sending the new number and its verification code as
 * given, with the reply parsed as a plain Object.
 */
package com.pelbelor.fep.aphone.api;

import java.util.HashMap;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class UpdatePhoneRequest extends RequestFactory {

	public static Request createRequest(String phone, String code) {
		HashMap<String, Object> p = new HashMap<String,Object>();
		p.put("new_phone", phone);
		p.put("code", code);
		p.put("op_path", "message.security.updatephone");
		return new GenericRequest<Object>(Object.class).request(p);
	}

	@Override
	public Request create(Object... args) {
		return createRequest((String) args[0], (String) args[1]);
	}
}
