/*
 * Asks the server whether a WeChat open id under a given app id is already bound, and reads the
 * reply as a ThreeIsBindEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.ThreeIsBindEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

/**
 * 检测微信是否绑定
 * 
 */
public class WeixinBindCheckRequest extends RequestFactory {
	public static Request checkWeixinBind(String openId, String appId) {
		HashMap<String, Object> args = new HashMap<>();
		args.put("open_id", openId);
		args.put("app_id", appId);
		// business_id and client_id are fixed here, not taken from the caller.
		args.put("business_id", 12);
		args.put("client_id", "gjeng");
		args.put("op_path", "information.weixinapi.ifhasbindweixinopenid");
		GenericRequest<ThreeIsBindEntity> req = new GenericRequest<ThreeIsBindEntity>(new TypeToken<ThreeIsBindEntity>() {
		});

		return req.request(args);
	}

	@Override
	public Request create(Object... params) {
		// Expects the open id first, then the app id, both as Strings.
		return checkWeixinBind((String) params[0], (String) params[1]);
	}
}
