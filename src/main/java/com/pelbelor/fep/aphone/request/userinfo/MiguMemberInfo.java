/*
 * Requests member information with no parameters besides op_path and expects the response data as
 * a MiGuMemberInfo.
 */
package com.pelbelor.fep.aphone.request.userinfo;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.me.MiGuMemberInfo;
import com.pelbelor.fep.aphone.api.GenericRequest;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

/**
 *
 * 获取咪咕会员信息
 */
public class MiguMemberInfo extends RequestFactory {

	/**
	 * Static, so it can be called without a factory instance.
	 */
	public static Request getMiguMemberInfo(){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("op_path",
				"pay.migu.getmigumemberinfo");
		return new GenericRequest<MiGuMemberInfo>(
                new TypeToken<MiGuMemberInfo>() {
                }).requestWithHostF(params);
	}

	@Override
	public Request create(Object... objs) {
		// Any arguments passed to create are ignored.
		return getMiguMemberInfo();
	}
}
