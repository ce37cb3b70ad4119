/*
 * Looks up the abctime membership product for a category id. getAbcMemberProductByCid sends cid
 * through requestWithHostF and parses a single AbcPayProductEntity. The method is not static, so
 * callers need an instance or go through create.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.abctime.AbcPayProductEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

public class GetAbcMemberProductRequest extends RequestFactory {
    public Request getAbcMemberProductByCid(int cid){
        HashMap<String,Object> map = new HashMap<>();
        map.put("cid",cid);
        map.put("op_path", "pay.abcproduct.getabcmemberproductbycid");
        TypeToken<AbcPayProductEntity> type = new TypeToken<AbcPayProductEntity>(){};
        GenericRequest<AbcPayProductEntity>  request = new GenericRequest<>(type);
        return request.requestWithHostF(map);
    }

    @Override
    public Request create(Object... objects) {
        // objects[0] must be a boxed Integer. A Long or a null entry makes the cast throw.
        return getAbcMemberProductByCid((int) objects[0]);
    }
}
