/*
 * Builds the request that asks resource.book.getbookdownloadinfo for a list of ResourceFileEn
 * records matching a grade, volume, book type and exercise type. Code can call the static builder
 * directly, while create adapts the same call to the factory's untyped parameter array.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;


public class BookDownloadInfoRequest extends RequestFactory{
	public static Request getBookDownloadInfo(int grade_id, int volume, int book_type,  int exercise_type) {
		Map<String, Object> queries = new HashMap<String, Object>();
		queries.put("grade_id", grade_id);
		queries.put("volume", volume);
		queries.put("exercise_type", exercise_type);
		queries.put("book_type", book_type);
		queries.put("op_path", "resource.book.getbookdownloadinfo");
		// The anonymous TypeToken subclass keeps the full List<ResourceFileEn> type, which erasure
		// would otherwise drop before Gson deserializes the reply.
		TypeToken<List<ResourceFileEn>> type = new TypeToken<List<ResourceFileEn>>() {};
		return new GenericRequest<List<ResourceFileEn>>(type).requestWithHostI(queries);
	}

	@Override
	public Request create(Object... params) {
		// Parameters are positional: grade_id, volume, book_type, exercise_type. A missing
		// element, a non-Integer element or a null (which fails on unboxing) throws.
		return getBookDownloadInfo((Integer) params[0], (Integer) params[1], (Integer) params[2], (Integer) params[3]);
	}
}
