/*
 * Fetches area entries for a city code. The code is sent through requestWithHostI and the reply is
 * parsed as a list of DistanceEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.DistanceEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.List;

public class GetAreaInfoRequest extends RequestFactory {
    /**
     * 获取区域信息
     * @param city_code 城市的 code
     * @return Request
     */
    public static Request getAreaInfo(String city_code) {
        HashMap<String, Object> map = new HashMap<> ();
        map.put ("city_code", city_code);
        map.put ("op_path", "resource.area.getareainfo");

        // The anonymous subclass keeps List<DistanceEntity> available at runtime, so each element
        // is parsed as a DistanceEntity.
        TypeToken<List<DistanceEntity>> type = new TypeToken<List<DistanceEntity>>(){};
        GenericRequest<List<DistanceEntity>> request = new GenericRequest<>(type);
        return request.requestWithHostI (map);
    }

    @Override
    public Request create(Object... objects) {
        // objects[0] is cast to String. A null passes the cast and goes into the map as the
        // city_code value.
        return getAreaInfo((String) objects[0]);
    }
}
