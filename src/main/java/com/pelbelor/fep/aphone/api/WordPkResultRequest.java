/*
 * Fetches the result of one word PK record as a GetPKResultEntity, sending the record id with the
 * operation path.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.abctime.GetPKResultEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

public class WordPkResultRequest extends RequestFactory {

	/**
	 * This is an instance method, unlike the static builders, so it is reached through create on a
	 * factory instance.
	 */
	public Request getWordPkResult(int recordId) {
		HashMap<String, Object> args = new HashMap<>();
		args.put("record_id", recordId);
		args.put("op_path", "abctime.book.getwordpkresult");
		TypeToken<GetPKResultEntity> typeToken = new TypeToken<GetPKResultEntity>() {
		};

		return new GenericRequest<>(typeToken).requestWithHostF(args);
	}

	@Override
	public Request create(Object... params) {
		// params[0] must be an Integer record id.
		return getWordPkResult((int) params[0]);
	}

}
