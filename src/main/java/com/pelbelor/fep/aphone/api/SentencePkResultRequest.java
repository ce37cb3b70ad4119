/*
 * Fetches the sentence PK result for one record id as a GetPKResultEntity. Unlike most of these
 * factories, the builder is an instance method, so outside callers need an instance, and create
 * calls it on this.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.abctime.GetPKResultEntity;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

public class SentencePkResultRequest extends RequestFactory {

	public Request getSentencePkResult(int record_id) {
		Map<String, Object> queries = new HashMap<String, Object>();
		queries.put("record_id", record_id);
		queries.put("op_path", "abctime.book.getsentencepkresult");
		TypeToken<GetPKResultEntity> type = new TypeToken<GetPKResultEntity>() {};
		return new GenericRequest<GetPKResultEntity>(type).requestWithHostF(queries);
	}

	@Override
	public Request create(Object... params) {
		// Expects one Integer record id. A null element fails on unboxing to int.
		return getSentencePkResult((Integer) params[0]);
	}

}
