/*
 * Builds the read-text submission with a homework id, a lesson id and a finish flag, sent through
 * requestWithHostH with an untyped reply.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class SubmitReadTextRequest extends RequestFactory{
	
	public static Request createRequest(int homework_id, int lesson_id, int if_finish) {
		HashMap<String, Object> params = new HashMap<>();
		
		params.put("homework_id", homework_id);
		params.put("lesson_id", lesson_id);
		params.put("if_finish", if_finish);
        params.put("op_path", "exercise.shomework.submitreadtextresult");
		
		TypeToken type = new TypeToken<Object>(){};
		return new GenericRequest(type).requestWithHostH(params);
	}

	@Override
	public Request create(Object... args) {
		// All three arguments must be boxed Integers, in the order homework id, lesson id, finish
		// flag.
		return createRequest((int) args[0], (int) args[1], (int) args[2]);
	}
	
}
