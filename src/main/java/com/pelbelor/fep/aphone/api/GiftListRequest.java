/*
 * Builds the request for the gift list, which takes no arguments, and parses the reply as a
 * List<GiftEntity>. The map carries only op_path, and create ignores its arguments.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.mclass.GiftEntity;

import java.util.HashMap;
import java.util.List;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

/**
 * 类名: GiftListRequest.java
 * 描述：礼物列表
 */
public class GiftListRequest extends RequestFactory {
    public static Request getGiftList(){
        HashMap<String,Object> params = new HashMap<>();
        params.put("op_path", "mall.gift.getgiftlist");

        TypeToken<List<GiftEntity>> type = new TypeToken<List<GiftEntity>>() {};
        GenericRequest<List<GiftEntity>> genericRequest = new GenericRequest<>(type);
        // No response listener is attached, so the parsed list reaches callers as is.
        return genericRequest.requestWithHostF(params);

    }

    @Override
    public Request create(Object... args) {
        return getGiftList();
    }
}
