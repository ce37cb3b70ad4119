/*
 * Builds the forgotten-password reset request from a new password and an earlier
 * message-validation result. The uid and code from that result go with the new password, and the
 * reply is parsed as a String.
 */
package com.pelbelor.fep.aphone.api;

import com.pelbelor.fep.aphone.entity.MessageValidateEntity;
import com.pelbelor.fep.aphone.util.CommonUtils;

import java.util.HashMap;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class ResetPasswordRequest extends RequestFactory {
	public static Request createRequest(String password, MessageValidateEntity data) {
		HashMap<String, Object> p = new HashMap<String,Object>();
		// The server gets the uppercase MD5 of the password and never the plain text, the same as
		// the other password requests.
		p.put("new_password", CommonUtils.toMd5Upper(password));
		p.put("user_id", data.uid);
		p.put("code", data.code);
		p.put("op_path", "message.security.updateforgetpassword");
		
		return new GenericRequest<String>(String.class).request(p);
	}

	@Override
	public Request create(Object... args) {
		return createRequest((String) args[0], (MessageValidateEntity) args[1]);
	}

}
