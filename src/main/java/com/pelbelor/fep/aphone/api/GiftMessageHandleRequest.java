/*
 * Builds the request that answers a gift message with a result code and a reason. It posts to
 * "/mall/gift/dowithmessage" and parses the reply as a plain Object.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import zhl.common.request.Request;

public class GiftMessageHandleRequest extends zhl.common.request.RequestFactory {

	public static Request doWithGiftMessage(int message_id, int result, String reason) {
		HashMap<String, Object> params = new HashMap<>();
		params.put("message_id", message_id);
		params.put("result", result);
		params.put("reason", reason);
		params.put("op_path", "mall.gift.dowithmessage");
		TypeToken<Object> typeToken = new TypeToken<Object>() {
		};
		return new GenericRequest<>(typeToken).requestWithHostF(params);
	}

	@Override
	public Request create(Object... params) {
		// Expects exactly three arguments in order: the message id and result as boxed Integers,
		// then the reason as a String.
		return doWithGiftMessage((int) params[0], (int) params[1], (String) params[2]);
	}

}
