/*
 * Fetches the word PK user data for one book and reads it into a SubmitPKResultEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.abctime.SubmitPKResultEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

public class WordPkUserRequest extends RequestFactory {

	/**
	 * bookId is boxed, so a null from create passes the cast and goes into the args map as null.
	 */
	public static Request getWordPkUser(Integer bookId) {
		HashMap<String, Object> args = new HashMap<>();
		args.put("book_id", bookId);
		args.put("op_path", "abctime.book.getwordpkuser");
		TypeToken<SubmitPKResultEntity> typeToken = new TypeToken<SubmitPKResultEntity>() {
		};

		// Sent through requestByOpPath, not requestWithHostF as in the PK result request.
		return new GenericRequest<>(typeToken).requestByOpPath(args);
	}

	@Override
	public Request create(Object... params) {
		return getWordPkUser((Integer) params[0]);
	}
}
