/*
 * Builds the request for the PK course id against one other user, whose id is sent as
 * be_pk_user_id. The reply is parsed as PkCourseIdEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.mclass.PkCourseIdEntity;

import java.util.HashMap;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

/**
 * 描述：获取PK课程id的请求
 */
public class PkCourseIdRequest extends RequestFactory {

    /**
     * 获取PK课程id
     */
    public static Request getPkCourseId(long be_pk_user_id) {

        HashMap<String, Object> params = new HashMap<>();
        params.put("be_pk_user_id", be_pk_user_id);

        params.put("op_path", "oral.spokenmanager.getpkcourseid");

        // 请求数据设置
        TypeToken<PkCourseIdEntity> type = new TypeToken<PkCourseIdEntity>() {
        };
        GenericRequest<PkCourseIdEntity> genericRequest = new GenericRequest<>(type);
        return genericRequest.requestWithHostF(params);
    }

    @Override
    public Request create(Object... args) {
        // args[0] must be a Long; a boxed Integer fails this cast.
        return getPkCourseId((long) args[0]);
    }
}
