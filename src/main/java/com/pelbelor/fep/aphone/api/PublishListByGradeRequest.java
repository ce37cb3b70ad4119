/*
 * Fetches the books for a grade and volume. The exercise and book type are taken from the current
 * user info rather than from arguments. The reply is parsed as a list of PublishExerciseEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.PublishExerciseEntity;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description：获取年级书本列表
 */
public class PublishListByGradeRequest extends RequestFactory {

    public static Request fetchPublishListByGrade(int grade, int volum) {
        Map<String, Object> map = new HashMap<>();
        map.put("grade", grade);
        // The volume goes under the key volum, not volume as in the paper and page requests.
        map.put("volum", volum);
        map.put("op_path","resource.book.getpublishlistbygrade");
        // Both types are read from OwnApplicationLike.getUserInfo() when the map is filled, so
        // results follow whatever the user info holds at that moment.
        map.put("exercise_type",OwnApplicationLike.getUserInfo().exercise_type);
        map.put("book_type",OwnApplicationLike.getUserInfo().book_type);
        TypeToken<List<PublishExerciseEntity>> typeToken = new TypeToken<List<PublishExerciseEntity>>(){};
        GenericRequest<List<PublishExerciseEntity>> request = new GenericRequest<>(typeToken);
        return request.requestWithHostI(map);
    }

    @Override
    public Request create(Object... params) {
        int grade = (int) params[0];
        int volum = (int) params[1];
        return fetchPublishListByGrade(grade,volum);
    }

}
