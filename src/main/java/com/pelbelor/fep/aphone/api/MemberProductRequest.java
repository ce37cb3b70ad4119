/*
 * Fetches the membership products. The reply is parsed as a list of ProductMemberEntity. The
 * request takes no inputs, and create ignores its arguments.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.ProductMemberEntity;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description：获取会员商品
 */
public class MemberProductRequest extends RequestFactory {

    public static Request fetchMemberProducts() {
        Map<String, Object> params = new HashMap<>();
        // Like the channel and product list calls, this sends the operation under op, not op_path.
        params.put("op", "product.getmemberproduct");
        TypeToken<List<ProductMemberEntity>> typeToken = new TypeToken<List<ProductMemberEntity>>(){};
        GenericRequest<List<ProductMemberEntity>> request = new GenericRequest<>(typeToken);
        return request.requestByOpPath(params);
    }

    @Override
    public Request create(Object... params) {
        // Any arguments are ignored; every call builds the same request.
        return fetchMemberProducts();
    }

}
