/*
 * Fetches the gifts belonging to a user, with the user id passed in rather than read from the
 * application. The reply is parsed as a list of MyGiftEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.mclass.MyGiftEntity;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description：获取自己的礼品
 */
public class MyGiftRequest extends RequestFactory {

    public static Request fetchMyGifts(long userId) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", userId);
        params.put("op_path","mall.gift.getmygift");
        TypeToken<List<MyGiftEntity>> typeToken = new TypeToken<List<MyGiftEntity>>(){};
        GenericRequest<List<MyGiftEntity>> request = new GenericRequest<>(typeToken);
        return request.requestWithHostF(params);
    }

    @Override
    public Request create(Object... params) {

        // Casting an Object to long needs a boxed Long. Passing an int literal autoboxes to
        // Integer and throws ClassCastException, so callers must pass e.g. 42L.
        long userId = (long) params[0];
        return fetchMyGifts(userId);
    }

}
