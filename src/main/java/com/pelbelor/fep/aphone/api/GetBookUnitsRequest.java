/*
 * Fetches the textbook units for one grade and volume. Both numbers come from the caller, the map
 * is sent through requestWithHostH, and the reply is parsed into a single BookUnitsInfoEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.BookUnitsInfoEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

public class GetBookUnitsRequest extends RequestFactory {

    /**
     * 获取该年级该册的教材单元
     *
     * @param gradeId 年级id
     * @param volume  册别
     * @return Request
     */
    public static Request getBookUnits(int gradeId, int volume) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("grade_id", gradeId);
        map.put("volume", volume);
        map.put("op_path", "exercise.thomework.getbookunits");

        TypeToken<BookUnitsInfoEntity> type = new TypeToken<BookUnitsInfoEntity>() {
        };

        GenericRequest<BookUnitsInfoEntity> request = new GenericRequest<>(type);
        // This is the only one of these factories that sends through requestWithHostH, so a change
        // to that host variant affects just this request here.
        return request.requestWithHostH(map);
    }

    @Override
    public Request create(Object... objects) {
        // Expects two boxed Integers, grade id first and then volume.
        return getBookUnits((int) objects[0], (int) objects[1]);
    }
}
