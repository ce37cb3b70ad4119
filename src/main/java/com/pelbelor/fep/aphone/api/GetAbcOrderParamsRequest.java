/*
 * Asks the server for the parameters needed to pay an abctime order, identified by its internal
 * order number. The map is sent through requestByOpPath and the reply is parsed into
 * AbcOrderEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.abctime.AbcOrderEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

public class GetAbcOrderParamsRequest extends RequestFactory {
    /**
     * 获取 abctime支付所需参数
     *
     * @param internalOrderNo 订单号
     * @return Request
     */
    public static Request getAbcOrderParams(String internalOrderNo) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("internal_order_no", internalOrderNo);
        map.put("op_path", "pay.abcmember.getabcorderparams");

        TypeToken<AbcOrderEntity> type = new TypeToken<AbcOrderEntity>() {};
        GenericRequest<AbcOrderEntity> request = new GenericRequest<>(type);
        // Uses requestByOpPath, not a requestWithHost variant. The order-status and Alipay-sign
        // requests are sent the same way.
        return request.requestByOpPath(map);
    }

    @Override
    public Request create(Object... objects) {
        // objects[0] is cast to String. A null entry passes the cast and is put into the map as
        // null.
        return getAbcOrderParams((String) objects[0]);
    }
}
