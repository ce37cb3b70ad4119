/*
 * Loads app configuration of a given type for the current user. The user id is read from
 * OwnApplicationLike when the request is built and joined with the caller's type. The map goes out
 * through requestWithHostI and the reply is parsed as AppAdConfigEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.AppAdConfigEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

/**
 * 获取配置信息
 */

public class GetAppConfigInfoRequest extends RequestFactory {
    /**
     * 获取应用配置信息
     *
     * @param type 配置类型
     * @return Request
     */
    public static Request getAppConfigInfo(int type) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("user_id", OwnApplicationLike.getUserId());
        map.put("type", type);
        map.put("op_path", "resource.app.getappconfiginfo");

        // The token variable is named type2 because the int parameter already uses the name type.
        TypeToken<AppAdConfigEntity> type2 = new TypeToken<AppAdConfigEntity>() {};

        GenericRequest<AppAdConfigEntity> request = new GenericRequest<>(type2);
        return request.requestWithHostI(map);
    }

    @Override
    public Request create(Object... objects) {
        // objects[0] must be a boxed Integer holding the configuration type.
        return getAppConfigInfo((int) objects[0]);
    }
}
