/*
 * Sets the user's interest tags by sending a single string under tag_ids, with an untyped result.
 */
package com.pelbelor.fep.aphone.request.userinfo;

import com.pelbelor.fep.aphone.api.GenericRequest;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

/**
 * 设置用户兴趣标签
 */
public class UpdateInterestTag extends RequestFactory{

    public static Request updateUserInterestTag(String tags) {
        Map<String, Object> params = new HashMap<String, Object>();
        // The caller's string is sent as is; no splitting or validation happens here.
        params.put("tag_ids", tags);
        params.put("op_path", "information.userinfo.updateuserinteresttag");
        return new GenericRequest<Object>(Object.class).requestWithHostF(params);
    }

    @Override
    public Request create(Object... objs) {
        return updateUserInterestTag((String)objs[0]);
    }
}
