/*
 * Builds the request that joins a class by its id. The reply is read as an untyped Object, so no
 * result shape is fixed.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

/**
 * 添加学生到班级
 * 
 */
public class JoinClassRequest extends RequestFactory {
	public static Request joinClass(int classId) {
		HashMap<String, Object> args = new HashMap<>();
		args.put("class_id", classId);
		args.put("op_path", "group.classmanage.joinclass");
		TypeToken<Object> typeToken = new TypeToken<Object>() {
		};

		return new GenericRequest<>(typeToken).requestWithHostF(args);
	}

	@Override
	public Request create(Object... params) {
		// params[0] must be an Integer class id.
		return joinClass((int) params[0]);
	}

}
