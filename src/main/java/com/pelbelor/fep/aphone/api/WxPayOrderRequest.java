/*
 * Asks the server for a WeChat Pay order for a recharge. The fields of a
 * RechargePayHandler.RechargeOrder are copied into a parameter map, and the reply is parsed as
 * WXPayEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.activity.recharge.RechargePayHandler;
import com.pelbelor.fep.aphone.entity.WXPayEntity;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * Description：获取微信支付订单
 */
public class WxPayOrderRequest extends RequestFactory{



    public static Request fetchWxPayOrder(RechargePayHandler.RechargeOrder order) {
        Map<String, Object> params = new HashMap<String, Object>();
        // The same nine keys are filled from the same order fields as in the Alipay and UnionPay
        // requests; only op_path differs, so key changes belong in all three.
        params.put("channel_id", order.payMode);
        params.put("type", order.rechargeType);
        params.put("other_monery", order.amount);
        params.put("product_id", order.productId);
        params.put("or_member_type", order.productType);
        params.put("benefit_uid", order.userId);
        params.put("voucher_id", order.quantity);
        params.put("ifuse_remain_money", order.couponId);
        params.put("remark", order.remark);
        params.put("op_path", "pay.purchase.getwxpayorder");
        // The anonymous TypeToken subclass keeps the generic type at runtime so the reply can be
        // parsed as WXPayEntity.
        GenericRequest<WXPayEntity> request = new GenericRequest<>(new TypeToken<WXPayEntity>(){});
        return request.requestByOpPath(params);

    }



    @Override
    public Request create(Object... params) {

        // The argument must be a RechargeOrder; a null order throws NullPointerException on its
        // first field read.
        RechargePayHandler.RechargeOrder order = (RechargePayHandler.RechargeOrder) params[0];

        return fetchWxPayOrder(order);
    }

}
