/*
 * Asks for an opponent for a robot PK. create ignores its arguments, and getRobotPkUser sends the
 * user id held by OwnApplicationLike.getUserInfo() with op_path oral.spokenmanager.getoralpkuser,
 * decoding a RobotPkEntity.
 */
package com.pelbelor.fep.aphone.spoken.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.RobotPkEntity;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

/**
 * 创建 机器人对战请求接口
 */
public class RobotPkUserRequest extends RequestFactory {

    @Override
    public Request create(Object... params) {
        return RobotPkUserRequest.getRobotPkUser();
    }

    /**
     * 创建 机器人对战请求接口
     */
    public static Request getRobotPkUser() {
        Map<String, Object> params = new HashMap<>();
        // The user info is read when the request is built, so it must be available by then; a null
        // from getUserInfo throws a NullPointerException here.
        params.put("user_id", OwnApplicationLike.getUserInfo().user_id);
        params.put("op_path", "oral.spokenmanager.getoralpkuser");
        TypeToken<RobotPkEntity> type = new TypeToken<RobotPkEntity>() {
        };
        return new GenericRequest(type).requestWithHostF(params);
    }

}
