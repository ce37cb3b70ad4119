/*
 * Starts a lesson PK match. create unboxes the lesson id, the opponent uid and the type, and
 * startLessonPk sends them with op_path oral.spokenmanager.lessonoralpk, decoding a
 * LessonPKInfoEntity. The uid argument must be a Long, because an Integer fails the cast.
 */
package com.pelbelor.fep.aphone.spoken.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.spoken.LessonPKInfoEntity;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class LessonPkRequest extends RequestFactory {

    @Override
    public Request create(Object... params) {
        //int lessonId,long bePkUid,int type
        return LessonPkRequest.startLessonPk((int) params[0], (long) params[1], (int) params[2]);
    }

    /**
     * 开始对战请求接口
     */
    public static Request startLessonPk(int lessonId, long bePkUid, int type) {
        Map<String, Object> params = new HashMap<>();
        params.put("lesson_id", lessonId);
        params.put("type", type);
        // A bePkUid of 0 leaves be_pk_uid out of the request entirely, so no opponent is named;
        // any nonzero value, negatives included, is sent.
        if (bePkUid != 0) {
            params.put("be_pk_uid", bePkUid);
        }
        params.put("op_path", "oral.spokenmanager.lessonoralpk");
        TypeToken<LessonPKInfoEntity> type2 = new TypeToken<LessonPKInfoEntity>() {
        };
        return new GenericRequest(type2).requestWithHostF(params);
    }
}
