/*
 * Builds a request that sends one piece of text for translation and parses the reply into a
 * TranslateResultEntity.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.TranslateResultEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.Map;

public class TranslateRequest extends RequestFactory {
	
	@Override
	public Request create(Object... args) {
		return translate((String)args[0]);
	}

	public static Request translate(String text) {

		Map<String, Object> params = new HashMap<String, Object>();
		// The text is put into the map unchanged; no trimming or length check happens here.
		params.put("text", text);
		params.put("op_path", "resource.book.getbaidutranslateresult");
		TypeToken<TranslateResultEntity> typeToken = new TypeToken<TranslateResultEntity>() {
		};
		// This uses requestWithHostI, as CourseAdRequest does.
		return new GenericRequest<TranslateResultEntity>(typeToken).requestWithHostI(params);
	}
}
