/*
 * Asks pay.voucher.getmydiscountvouchercount for the discount voucher count. The query carries
 * only op_path, and the reply is typed as a plain Object, so callers must cast or inspect it
 * themselves.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

public class DiscountVoucherCountRequest extends RequestFactory{

	public static Request getDiscountVoucherCount() {
		Map<String, Object> queries = new HashMap<String, Object>();
		queries.put("op_path", "pay.voucher.getmydiscountvouchercount");
		// No dedicated entity class is involved; Object is the target type.
		TypeToken<Object> type = new TypeToken<Object>() {};
		return new GenericRequest<Object>(type).requestByOpPath(queries);
	}

	@Override
	public Request create(Object... params) {
		return getDiscountVoucherCount();
	}
}
