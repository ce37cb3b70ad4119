/*
 * Requests sentence PK user data for a book as a SubmitPKResultEntity via requestByOpPath. The
 * book id is a boxed Integer, so a null id from create goes into the query as null instead of
 * failing on unboxing.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.abctime.SubmitPKResultEntity;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

public class SentencePkUserRequest extends RequestFactory {

	public static Request getSentencePkUser(Integer book_id) {
		Map<String, Object> queries = new HashMap<String, Object>();
		// HashMap accepts a null value, so nothing is checked here.
		queries.put("book_id", book_id);
		queries.put("op_path", "abctime.book.getsentencepkuser");
		TypeToken<SubmitPKResultEntity> type = new TypeToken<SubmitPKResultEntity>() {};
		return new GenericRequest<SubmitPKResultEntity>(type).requestByOpPath(queries);
	}

	@Override
	public Request create(Object... params) {
		return getSentencePkUser((Integer) params[0]);
	}

}
