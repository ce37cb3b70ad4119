/*
 * Fetches the book grade and volume configuration list. The only parameter is the op_path, the map
 * goes through requestWithHostD, and the reply is parsed as a list of BookGradeVolumeEntity.
 * GetGradeVolumeConfigRequest has the same shape with a different op_path and entity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.BookGradeVolumeEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.List;

public class GetBookGradeVolumeConfigRequest extends RequestFactory {
    public static Request getBookGradeVolumeConfig() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("op_path", "resource.book.getbookgradevolumeconfig");

        // The TypeToken keeps the list element type, so parsing yields BookGradeVolumeEntity
        // items.
        TypeToken<List<BookGradeVolumeEntity>> type = new TypeToken<List<BookGradeVolumeEntity>>(){};
        GenericRequest<List<BookGradeVolumeEntity>> request = new GenericRequest<>(type);
        return request.requestWithHostD(map);
    }

    @Override
    public Request create(Object... objects) {
        // Any arguments are ignored.
        return getBookGradeVolumeConfig();
    }
}
