/*
 * Builds a request with no parameters for the login verification operation and reads the reply as
 * a VerificationEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.pelbelor.fep.aphone.entity.VerificationEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

/**
 * 验证账户异地登陆
 * 
 */
public class LoginVerifyRequest extends RequestFactory
{

	public static Request createLoginVerifyRequest()
	{
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("op_path", "information.userinfo.loginverify");
		// Takes the entity class directly rather than a TypeToken, because the reply type is not
		// generic.
		GenericRequest<VerificationEntity> req = new GenericRequest<VerificationEntity>(VerificationEntity.class);
		
		return req.request(args);
	}

	@Override
	public Request create(Object... args)
	{
		// Any args passed in are ignored.
		return createLoginVerifyRequest();
	}
	
}
