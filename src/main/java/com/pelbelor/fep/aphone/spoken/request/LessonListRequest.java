/*
 * Requests the lesson list for a grade, volume and book type, then writes those three values onto
 * each returned lesson. create unboxes three Integer arguments in the order grade_id, volume,
 * book_type and calls getLessonList. That method sends them with op_path
 * oral.spokenmanager.getlessondata via requestWithHostF and decodes a List of LessonEntity.
 */
package com.pelbelor.fep.aphone.spoken.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

public class LessonListRequest extends RequestFactory {

    @Override
    public Request create(Object... params) {
        //参数0:grade_id ,1:volume 2:book_type
        return LessonListRequest.getLessonList((int) params[0], (int) params[1],(int)params[2]);
    }

    /**
     * 课程列表
     */
    public static Request getLessonList(final int gradeId, final int volume, final int bookType) {
        Map<String, Object> params = new HashMap<>();
        params.put("grade_id", gradeId);
        params.put("volume", volume);
        params.put("op_path", "oral.spokenmanager.getlessondata");
        params.put("book_type", bookType);
        TypeToken<List<LessonEntity>> type = new TypeToken<List<LessonEntity>>() {
        };
        Request request = new GenericRequest(type).requestWithHostF(params);
        // The listener copies the query values into every entity, so each lesson records which
        // query produced it; e.g. a call with 3, 1, 2 leaves each lesson holding grade_id 3,
        // volume 1, book_type 2.
        request.setOnResponseListener(new Request.OnResponseListener() {
            @Override
            public void onResponse(Response response) {
                if (response.getData() != null) {
                    // Null data is skipped above, and an empty list loops zero times; the
                    // unchecked cast relies on the TypeToken having decoded a List of
                    // LessonEntity.
                    List<LessonEntity> entities = (List<LessonEntity>) response.getData();
                    for (LessonEntity lessonEntity : entities) {
                        lessonEntity.grade_id = gradeId;
                        lessonEntity.volume = volume;
                        lessonEntity.book_type = bookType;
                    }
                }
            }
        });
        return request;
    }
}
