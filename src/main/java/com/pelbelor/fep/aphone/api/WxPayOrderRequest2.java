/*
 * Builds a request for a WeChat Pay order from a recharge order and reads the reply into a
 * WXPayEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.activity.recharge.RechargePayHandler;
import com.pelbelor.fep.aphone.entity.WXPayEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

public class WxPayOrderRequest2 extends RequestFactory {

	/**
	 * Each order field goes under one server key. The key names do not always match the field
	 * names: voucher_id carries quantity and ifuse_remain_money carries couponId.
	 */
	public static Request getWxPayOrder(final RechargePayHandler.RechargeOrder order) {
		HashMap<String, Object> args = new HashMap<>();
		args.put("channel_id", order.payMode);
		args.put("type", order.rechargeType);
		args.put("other_monery", order.amount);
		args.put("product_id", order.productId);
		args.put("or_member_type", order.productType);
		args.put("benefit_uid", order.userId);
		args.put("voucher_id", order.quantity);
		args.put("ifuse_remain_money", order.couponId);
		args.put("remark", order.remark);
		args.put("op_path", "pay.purchase.getwxpayorder");
		TypeToken<WXPayEntity> typeToken = new TypeToken<WXPayEntity>() {};

		return new GenericRequest<>(typeToken).requestByOpPath(args);
	}

	@Override
	public Request create(Object... params) {
		// params[0] must be a RechargePayHandler.RechargeOrder.
		return getWxPayOrder((RechargePayHandler.RechargeOrder) params[0]);
	}
}
