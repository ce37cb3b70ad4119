/*
 * Builds the member-purchase request: create unpacks two int arguments, and purchaseMember puts
 * them with the op name into a map sent through GenericRequest typed as PurchaseMemberResult.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.PurchaseMemberResult;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 文件描述：购买会员
 */

public class PurchaseMemberRequest extends RequestFactory {

    @Override
    public Request create(Object... params) {
        // Expects the product id then the pay channel, both as boxed Integers; any other type
        // throws ClassCastException.
        return purchaseMember((int) params[0], (int) params[1]);
    }

    public static Request purchaseMember(int productId, int payChannel) {
        Map<String, Object> params = new HashMap<>();
        params.put("product_id", productId);
        params.put("pay_channel", payChannel);
        params.put("op", "member.purchasemember");

        TypeToken type = new TypeToken<PurchaseMemberResult>() {
        };
        return new GenericRequest<>(type).requestByOpPath(params);
    }
}
