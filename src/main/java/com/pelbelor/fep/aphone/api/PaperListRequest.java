/*
 * Fetches the test papers for a grade and volume. The exercise and book type are not arguments but
 * come from the current user info. The reply is parsed as a list of PaperTestEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.PaperTestEntity;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description：获取试卷列表
 */
public class PaperListRequest extends RequestFactory {

    public static Request fetchPaperList(int grade_id, int volume) {
        Map<String, Object> params = new HashMap<>();
        params.put("grade_id", grade_id);
        params.put("volume", volume);
        params.put("op_path","exercise.paper.getpaperlist");
        // Both values are read from OwnApplicationLike.getUserInfo() when the map is filled.
        // Changing the user's book or exercise type changes which papers later calls return.
        params.put("exercise_type",OwnApplicationLike.getUserInfo().exercise_type);
        params.put("book_type",OwnApplicationLike.getUserInfo().book_type);
        TypeToken<List<PaperTestEntity>> typeToken = new TypeToken<List<PaperTestEntity>>(){};
        GenericRequest<List<PaperTestEntity>> request = new GenericRequest<>(typeToken);
        return request.requestWithHostH(params);
    }

    @Override
    public Request create(Object... params) {

        int grade_id = (int) params[0];
        // The arguments are grade then volume, both boxed Integers.
        int volume = (int) params[1];

        return fetchPaperList(grade_id,volume);
    }

}
