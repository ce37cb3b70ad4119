/*
 * Adds one interest tag by name and expects the created tag back as a HobbyTagEntity.
 */
package com.pelbelor.fep.aphone.request.userinfo;

import com.pelbelor.fep.aphone.entity.me.HobbyTagEntity;
import com.pelbelor.fep.aphone.api.GenericRequest;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

/**
 * 添加用户兴趣标签
 */
public class AddInterestTag extends RequestFactory{

    public static Request addInterestTag(String tag_name) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("tag_name", tag_name);
        params.put("op_path", "information.userinfo.addinteresttag");
        // A plain Class suffices for a non-generic result type, whereas the list requests need a
        // TypeToken.
        return new GenericRequest<HobbyTagEntity>(HobbyTagEntity.class).requestWithHostF(params);
    }

    @Override
    public Request create(Object... objs) {
        // The single argument must be a String.
        return addInterestTag((String)objs[0]);
    }
}
