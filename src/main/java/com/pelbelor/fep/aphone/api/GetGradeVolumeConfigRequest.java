/*
 * Fetches the grade and volume configuration of enabled textbooks. The only parameter is the
 * op_path, the map is sent through requestWithHostD, and the reply is parsed as a list of
 * BookEnabledEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.BookEnabledEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.List;

/**
 * @description 获取教材信息
 */
public class GetGradeVolumeConfigRequest extends RequestFactory {
    public static Request getGradeVolumeConfig() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("op_path", "resource.book.getgradevolumeconfig");

        // The anonymous subclass keeps the list element type for parsing.
        TypeToken<List<BookEnabledEntity>> type = new TypeToken<List<BookEnabledEntity>>(){};
        GenericRequest<List<BookEnabledEntity>> request = new GenericRequest<>(type);
        return request.requestWithHostD(map);
    }

    @Override
    public Request create(Object... objects) {
        // Any arguments are ignored.
        return getGradeVolumeConfig();
    }
}
