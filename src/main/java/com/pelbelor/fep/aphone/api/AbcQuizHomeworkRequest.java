/*
 * Builds the request that submits an ABC quiz homework result. The entity's ids, score, time and
 * user answer go into a parameter map that GenericRequest sends to the path derived from op_path,
 * and the reply is read as a plain Object.
 */
package com.pelbelor.fep.aphone.api;

import com.pelbelor.fep.aphone.entity.abctime.ABCTimeQuizResultEntity;

import java.util.HashMap;

import zhl.common.request.Request;

public class AbcQuizHomeworkRequest extends zhl.common.request.RequestFactory {
    @Override
    public Request create(Object... params) {
        // Throws ClassCastException unless params[0] is an ABCTimeQuizResultEntity.
        return submitAbcQuizHomework((ABCTimeQuizResultEntity) params[0]);
    }

    public Request submitAbcQuizHomework(ABCTimeQuizResultEntity entity) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("book_id", entity.book_id);
        map.put("homework_id", entity.homework_id);
        map.put("homework_item_type", entity.homework_item_type);
        map.put("score", entity.score);
        map.put("spend_time", entity.spend_time);
        map.put("user_answer", entity.user_answer);
        // op_path is put last, but the map is unordered and createRequest reads the entry by key,
        // so its position has no effect.
        map.put("op_path", "exercise.shomework.submithomeworkabcquiz");

        return new GenericRequest<Object>(Object.class).requestWithHostF(map);
    }
}
