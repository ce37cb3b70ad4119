/*
 * Fetches the list of purchasable products. The reply is parsed as a list of ProductMoneyEntity.
 * The request takes no inputs.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.ProductMoneyEntity;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description：获取商品列表
 */
public class ProductListRequest extends RequestFactory {

    public static Request fetchProducts() {
        Map<String, Object> params = new HashMap<>();
        // A fixed channel_id of -1 is sent on every call; the operation goes under op, not
        // op_path.
        params.put("channel_id",-1);
        params.put("op","product.getproduct");
        TypeToken<List<ProductMoneyEntity>> typeToken = new TypeToken<List<ProductMoneyEntity>>(){};
        GenericRequest<List<ProductMoneyEntity>> request = new GenericRequest<>(typeToken);
        return request.requestByOpPath(params);
    }

    @Override
    public Request create(Object... params) {
        // Any arguments are ignored.
        return fetchProducts();
    }

}
