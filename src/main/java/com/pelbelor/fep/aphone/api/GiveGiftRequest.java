/*
 * Builds the request that gives a number of gifts of one id and type to a recipient user. It posts
 * to "/mall/gift/givegift" and parses the reply as a plain Object.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import zhl.common.request.Request;

public class GiveGiftRequest extends zhl.common.request.RequestFactory {

	public static Request giveGift(long get_uid, int type, int gift_id, int number) {
		HashMap<String, Object> params = new HashMap<>();
		params.put("get_uid", get_uid);
		params.put("type", type);
		params.put("gift_id", gift_id);
		params.put("number", number);
		params.put("op_path", "mall.gift.givegift");
		TypeToken<Object> typeToken = new TypeToken<Object>() {
		};
		return new GenericRequest<>(typeToken).requestWithHostF(params);
	}

	@Override
	public Request create(Object... params) {
		// params[0] must be a Long, because (long) on an Object unboxes only a Long; an Integer
		// recipient id throws ClassCastException.
		return giveGift((long) params[0], (int) params[1], (int) params[2], (int) params[3]);
	}

}
