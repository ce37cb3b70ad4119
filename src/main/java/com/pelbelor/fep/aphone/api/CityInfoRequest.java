/*
 * Builds the request that lists the cities of one province, keyed by province_code and parsed as a
 * List<DistanceEntity>. create passes its first argument through as that code.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.DistanceEntity;

import java.util.HashMap;
import java.util.List;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

/**
 * 类名: CityInfoRequest.java
 * 描述: 城市信息请求
 */
public class CityInfoRequest extends RequestFactory {

    /**
     * 获取城市信息请求
     */
    public static Request getCityInfo(String provinceCode) {
        HashMap<String, Object> params = new HashMap<>();
        // provinceCode is put as given; a null goes into the HashMap as null.
        params.put("province_code", provinceCode);
        params.put("op_path", "resource.area.getcityinfo");

        TypeToken<List<DistanceEntity>> type = new TypeToken<List<DistanceEntity>>() {};
        GenericRequest<List<DistanceEntity>> genericRequest = new GenericRequest<>(type);
        return genericRequest.requestWithHostI(params);
    }

    @Override
    public Request create(Object... args) {
        return getCityInfo((String) args[0]);
    }
}
