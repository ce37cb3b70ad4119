/*
 * Fetches PK rankings for a set of lessons. create casts its single argument to an int array and
 * passes it to getLessonPkRank, which sends it with op_path oral.spokenmanager.getlessonpkrank and
 * decodes a List of LessonCountRankEntity.
 */
package com.pelbelor.fep.aphone.spoken.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.spoken.LessonCountRankEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class LessonPkRankRequest extends RequestFactory {

    @Override
    public Request create(Object... params) {
        //int[] lessonsIds
        return LessonPkRankRequest.getLessonPkRank((int[]) params[0]);
    }

    public static Request getLessonPkRank(int[] rankLessonsIds) {
        Map<String, Object> params = new HashMap<>();
        // The array goes into the map as is, and GenericRequest handles how it is serialized.
        params.put("lesson_id_list", rankLessonsIds);
        params.put("op_path", "oral.spokenmanager.getlessonpkrank");
        TypeToken<List<LessonCountRankEntity>> type = new TypeToken<List<LessonCountRankEntity>>() {
        };
        return new GenericRequest(type).requestWithHostF(params);
    }
}
