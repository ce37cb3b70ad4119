/*
 * Builds a pay.purchase.getupmporder request from a RechargeOrder and expects a UnionPayEntity in
 * reply. Each order field is copied into the query under its own key, and create expects the order
 * as its single parameter.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.activity.recharge.RechargePayHandler;
import com.pelbelor.fep.aphone.entity.UnionPayEntity;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

public class UnionPayOrderRequest2 extends RequestFactory {

	public static Request getUnionPayOrder(RechargePayHandler.RechargeOrder rechargeOrder) {
		// rechargeOrder must be non-null because its fields are read directly.
		Map<String, Object> queries = new HashMap<String, Object>();
		// payMode is sent as channel_id and rechargeType as type.
		queries.put("channel_id", rechargeOrder.payMode);
		queries.put("type", rechargeOrder.rechargeType);
		queries.put("other_monery", rechargeOrder.amount);
		queries.put("product_id", rechargeOrder.productId);
		queries.put("or_member_type", rechargeOrder.productType);
		// userId is sent as benefit_uid.
		queries.put("benefit_uid", rechargeOrder.userId);
		queries.put("voucher_id", rechargeOrder.quantity);
		queries.put("ifuse_remain_money", rechargeOrder.couponId);
		queries.put("remark", rechargeOrder.remark);
		queries.put("op_path", "pay.purchase.getupmporder");
		TypeToken<UnionPayEntity> type = new TypeToken<UnionPayEntity>() {
		};
		return new GenericRequest<UnionPayEntity>(type).requestByOpPath(queries);
	}

	@Override
	public Request create(Object... params) {
		// The cast throws ClassCastException if params[0] is of any other type.
		return getUnionPayOrder((RechargePayHandler.RechargeOrder) params[0]);
	}
}
