/*
 * Builds a request for an order, read into an AbcOrderEntity, where the caller supplies both the
 * argument map and the URL instead of an op_path.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.abctime.AbcOrderEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

public class AbcOrderRequest extends RequestFactory {

	public static Request getAbcOrder(HashMap<String, Object> args, String requestUrl) {
		TypeToken<AbcOrderEntity> typeToken = new TypeToken<AbcOrderEntity>() {
		};

		return new GenericRequest<>(typeToken).buildPlainRequest(args, requestUrl);
	}

	@Override
	public Request create(Object... params) {
		// Expects params[0] to be the argument map and params[1] the URL String; any other types
		// fail the casts.
		return getAbcOrder((HashMap<String, Object>) params[0], (String) params[1]);
	}
}
