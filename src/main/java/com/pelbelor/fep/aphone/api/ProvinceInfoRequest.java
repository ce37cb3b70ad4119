/*
 * Fetches the list of provinces. The reply is parsed as a list of DistanceEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.DistanceEntity;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description：获取省份信息
 */
public class ProvinceInfoRequest extends RequestFactory {

    public static Request fetchProvinceInfo() {
        Map<String, Object> map = new HashMap<>();
        // The only parameter is the operation path, so every call builds the same request.
        map.put("op_path","resource.area.getprovinceinfo");
        TypeToken<List<DistanceEntity>> typeToken = new TypeToken<List<DistanceEntity>>(){};
        GenericRequest<List<DistanceEntity>> request = new GenericRequest<>(typeToken);
        return request.requestWithHostI(map);
    }

    @Override
    public Request create(Object... params) {
        // Any arguments are ignored.
        return fetchProvinceInfo();
    }

}
