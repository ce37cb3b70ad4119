/*
 * Queries the status of an abctime order by its internal order number. It uses the same
 * internal_order_no key and the same requestByOpPath send as GetAbcOrderParamsRequest, and parses
 * the reply into AbcOrderStatusEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.abctime.AbcOrderStatusEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

public class GetAbcOrderStatusRequest extends RequestFactory {
    /**
     * 获取abctime订单状态
     *
     * @param internalOrderNo 订单号
     * @return Request
     */
    public static Request getAbcOrderStatus(String internalOrderNo) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("internal_order_no", internalOrderNo);
        map.put("op_path", "pay.abcmember.getabcorderstatus");

        // The anonymous subclass is what lets TypeToken record AbcOrderStatusEntity for parsing. A
        // plain new TypeToken<...>() would not compile, because the constructor is protected.
        TypeToken<AbcOrderStatusEntity> type = new TypeToken<AbcOrderStatusEntity>() {
        };
        GenericRequest<AbcOrderStatusEntity> request = new GenericRequest<AbcOrderStatusEntity>(type);
        return request.requestByOpPath(map);
    }
    @Override
    public Request create(Object... objects) {
        // Only objects[0] is read, as a String. Extra arguments are ignored.
        return getAbcOrderStatus((String) objects[0]);
    }
}
