/*
 * Fetches the user's own interest tags as a List of HobbyTagEntity, sending no parameters besides
 * op_path.
 */
package com.pelbelor.fep.aphone.request.userinfo;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.me.HobbyTagEntity;
import com.pelbelor.fep.aphone.api.GenericRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

/**
 * 获取用户已有得标签列表（不是全部标签）
 */
public class InterestTagList extends RequestFactory{

    public static Request getUserInterestTagList() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("op_path","information.userinfo.getuserinteresttaglist");
        // The anonymous TypeToken keeps the List element type, which a Class literal could not
        // express.
        return new GenericRequest<List<HobbyTagEntity>>(new TypeToken<List<HobbyTagEntity>>() {
        }).requestWithHostF(params);
    }

    @Override
    public Request create(Object... objs) {
        // Any arguments passed to create are ignored.
        return getUserInterestTagList();
    }
}
