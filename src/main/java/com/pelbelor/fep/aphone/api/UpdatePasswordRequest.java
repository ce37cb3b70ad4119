/*
 * Builds the password change request, with both passwords hashed and the user id read from the
 * application state. The reply is parsed as a plain Object.
 */
package com.pelbelor.fep.aphone.api;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.util.CommonUtils;

import java.util.HashMap;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class UpdatePasswordRequest extends RequestFactory {
	public static Request createRequest(String oldPwd, String newPwd) {
		HashMap<String, Object> p = new HashMap<String,Object>();
		// Both old and new passwords are sent as uppercase MD5, so the server compares hashes.
		p.put("old_password", CommonUtils.toMd5Upper(oldPwd));
		p.put("new_password", CommonUtils.toMd5Upper(newPwd));
		// The user id comes from the application state and not from the caller, so a user must be
		// signed in.
		p.put("user_id", OwnApplicationLike.getUserId());
		p.put("op_path", "message.security.updatepassword");
		return new GenericRequest<Object>(Object.class).request(p);
	}

	@Override
	public Request create(Object... args) {
		return createRequest((String) args[0], (String) args[1]);
	}

}
