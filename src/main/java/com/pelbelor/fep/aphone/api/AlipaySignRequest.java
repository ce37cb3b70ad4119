/*
 * Asks the server for an Alipay payment signature for a recharge order. fetchAlipaySign copies the
 * fields of a RechargePayHandler.RechargeOrder into a parameter map and sends it by op path. The
 * reply is parsed as AlipayEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.activity.recharge.RechargePayHandler;
import com.pelbelor.fep.aphone.entity.AlipayEntity;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * Description：获取支付宝支付签名
 */
public class AlipaySignRequest extends RequestFactory {

    public static Request fetchAlipaySign(RechargePayHandler.RechargeOrder order) {
        Map<String, Object> params = new HashMap<>();
        // The WeChat and UnionPay order requests fill the same nine keys from the same order
        // fields; only op_path differs. A change to any key or mapping has to be made in all
        // three.
        params.put("channel_id", order.payMode);
        params.put("type", order.rechargeType);
        params.put("other_monery", order.amount);
        params.put("product_id", order.productId);
        params.put("or_member_type", order.productType);
        params.put("benefit_uid", order.userId);
        params.put("voucher_id", order.quantity);
        params.put("ifuse_remain_money", order.couponId);
        params.put("remark", order.remark);
        params.put("op_path", "pay.purchase.getalipaysign");
        // The anonymous TypeToken subclass keeps the generic type at runtime so Gson can parse the
        // reply as AlipayEntity.
        TypeToken<AlipayEntity> typeToken = new TypeToken<AlipayEntity>() {
        };
        GenericRequest<AlipayEntity> request = new GenericRequest<>(typeToken);
        return request.requestByOpPath(params);
    }

    @Override
    public Request create(Object... params) {

        // The single argument must be a RechargeOrder. A null order passes the cast and then
        // throws NullPointerException on its first field read.
        RechargePayHandler.RechargeOrder order = (RechargePayHandler.RechargeOrder) params[0];

        return fetchAlipaySign(order);
    }

}
