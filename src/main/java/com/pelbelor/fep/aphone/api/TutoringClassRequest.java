/*
 * Requests StudentTutoringEntity items from group.tutoringclass.getstudenttutoringclass with a
 * query holding only op_path. The builder is an instance method, reached through create, which
 * reads no parameters.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.StudentTutoringEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;


public class TutoringClassRequest extends RequestFactory {
	public Request getStudentTutoringClass() {
		Map<String, Object> queries = new HashMap<String, Object>();
		queries.put("op_path", "group.tutoringclass.getstudenttutoringclass");
		// The anonymous subclass keeps the List element type for deserializing the reply.
		TypeToken<List<StudentTutoringEntity>> type2 = new TypeToken<List<StudentTutoringEntity>>() {};
		return new GenericRequest<List<StudentTutoringEntity>>(type2).requestWithHostF(queries);
	}

	@Override
	public Request create(Object... params) {
		return getStudentTutoringClass();
	}
}
