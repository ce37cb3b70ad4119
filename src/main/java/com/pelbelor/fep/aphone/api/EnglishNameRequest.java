/*
 * Builds the request that asks for an English name for a given Chinese name. The reply is parsed
 * as a plain HashMap<String,String> rather than an entity class.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

/**
 * 类名: EnglishNameRequest.java
 * 描述: 获取学生英文名
 */
public class EnglishNameRequest extends RequestFactory{


    public Request getEnglishName(String chineseName) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("chinese_name", chineseName);
        params.put("op_path", "information.userinfo.getenglishname");

        // The anonymous TypeToken subclass keeps the map's generic arguments for Gson.
        TypeToken<HashMap<String,String>> type = new TypeToken<HashMap<String,String>>() {};
        GenericRequest<HashMap<String,String>> genericRequest = new GenericRequest<>(type);
        return genericRequest.requestWithHostF(params);
    }
    @Override
    public Request create(Object... args) {
        return getEnglishName((String)args[0]);
    }
}
