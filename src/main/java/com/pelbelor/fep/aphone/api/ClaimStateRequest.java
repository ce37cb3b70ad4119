/*
 * Builds the request for the claim state of the current user's class and parses the reply as
 * UserClaimInfoEntity. The class id is read from OwnApplicationLike.getUserInfo() at build time,
 * so create needs no arguments.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.mclass.UserClaimInfoEntity;

import java.util.HashMap;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

/**
 * 描述：获取认领状态
 */
public class ClaimStateRequest extends RequestFactory {


    /**
     * 获取认领状态
     */
    public static Request getClaimState() {

        HashMap<String, Object> params = new HashMap<>();
        // User info must be loaded before this call, since class_id is read from it directly.
        params.put("class_id", OwnApplicationLike.getUserInfo().class_id);

        params.put("op_path", "ketangbao.class.getclaimstate");

        // 请求数据设置
        TypeToken<UserClaimInfoEntity> type = new TypeToken<UserClaimInfoEntity>() {
        };
        GenericRequest<UserClaimInfoEntity> genericRequest = new GenericRequest<>(type);
        return genericRequest.requestWithHostE(params);

    }

    @Override
    public Request create(Object... args) {
        return getClaimState();
    }
}
