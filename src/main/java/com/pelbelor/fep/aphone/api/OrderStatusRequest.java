/*
 * Polls the status of a payment order by its internal order number. The reply is parsed as
 * OrderStatusEntity and sent by op path.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.OrderStatusEntity;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * Description：获取订单状态
 */
public class OrderStatusRequest extends RequestFactory {

    public static Request fetchOrderStatus(String internal_order_no) {
        Map<String, Object> map = new HashMap<>();
        // The order number is sent as given; a null is put into the map as-is.
        map.put("internal_order_no", internal_order_no);
        map.put("op_path","pay.order.getorderstatus");
        TypeToken<OrderStatusEntity> typeToken = new TypeToken<OrderStatusEntity>() {
        };
        GenericRequest<OrderStatusEntity> request = new GenericRequest<>(typeToken);
        return request.requestByOpPath(map);
    }

    @Override
    public Request create(Object... params) {
        // The argument must be a String, or null, which passes the cast.
        String internal_order_no = (String) params[0];
        return fetchOrderStatus(internal_order_no);
    }

}
