/*
 * Requests the signed parameters for an Alipay payment. getAlipaySign copies fields of a
 * RechargeOrder into the server's parameter names, adds the op_path, sends the map through
 * requestByOpPath and parses the reply as AlipayEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.activity.recharge.RechargePayHandler.RechargeOrder;
import com.pelbelor.fep.aphone.entity.AlipayEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

public class GetAlipaySignRequest extends RequestFactory {
    /**
     * 获取支付宝支付所需参数
     *
     * @param order 订单对象
     * @return Request
     */
    public static Request getAlipaySign(RechargeOrder order) {
        HashMap<String, Object> map = new HashMap<>();
        // The map keys do not match the order's field names; for example payMode is sent as
        // channel_id and userId as benefit_uid. A rename on either side therefore has to be
        // carried into this mapping by hand.
        map.put("channel_id", order.payMode);
        map.put("type", order.rechargeType);
        map.put("other_monery", order.amount);
        map.put("product_id", order.productId);
        map.put("or_member_type", order.productType);
        map.put("benefit_uid", order.userId);
        map.put("voucher_id", order.quantity);
        map.put("ifuse_remain_money", order.couponId);
        map.put("remark", order.remark);
        map.put("op_path", "pay.purchase.getalipaysign");

        TypeToken<AlipayEntity> type = new TypeToken<AlipayEntity>() {};
        GenericRequest<AlipayEntity> request = new GenericRequest<>(type);
        return request.requestByOpPath(map);
    }

    @Override
    public Request create(Object... objects) {
        // objects[0] must be a RechargeOrder. A null order passes the cast, but getAlipaySign then
        // throws NullPointerException on its first field read.
        return getAlipaySign((RechargeOrder) objects[0]);
    }
}
