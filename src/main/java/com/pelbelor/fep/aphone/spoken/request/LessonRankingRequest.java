/*
 * Fetches the oral test ranking board of one lesson. create reads the lesson id and type as its
 * first two Integer arguments, and getLessonRanking sends both with op_path
 * oral.spokenmanager.getlessonoraltestranking, decoding a LessonBillboardEntity.
 */
package com.pelbelor.fep.aphone.spoken.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.spoken.LessonBillboardEntity;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class LessonRankingRequest extends RequestFactory {

    @Override
    public Request create(Object... params) {
        // Both arguments are required; a shorter array throws ArrayIndexOutOfBoundsException.
        int lesson_id = (int) params[0];
        int type = (int) params[1];
        return LessonRankingRequest.getLessonRanking(lesson_id, type);
    }

    public static Request getLessonRanking(int lesson_id, int type) {
        Map<String, Object> params = new HashMap<>();
        params.put("lesson_id", lesson_id);
        params.put("type", type);
        params.put("op_path", "oral.spokenmanager.getlessonoraltestranking");
        // Named type2 because the int parameter already uses the name type.
        TypeToken<LessonBillboardEntity> type2 = new TypeToken<LessonBillboardEntity>() {
        };
        return new GenericRequest(type2).requestWithHostF(params);
    }
}
