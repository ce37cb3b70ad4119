/*
 * Builds the request that submits an ABC reading result. It copies the ids, score, time, type and
 * per-sentence result from an ABCTimeReadResultEntity into a map, and GenericRequest sends that
 * map.
 */
package com.pelbelor.fep.aphone.api;

import com.pelbelor.fep.aphone.entity.abctime.ABCTimeReadResultEntity;

import java.util.HashMap;

import zhl.common.request.Request;

public class AbcReadHomeworkRequest extends zhl.common.request.RequestFactory {
    @Override
    public Request create(Object... params) {
        return submitAbcReadHomework((ABCTimeReadResultEntity) params[0]);
    }

    public Request submitAbcReadHomework(ABCTimeReadResultEntity entity) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("book_id", entity.book_id);
        map.put("homework_id", entity.homework_id);
        map.put("homework_item_type", entity.homework_item_type);
        map.put("score", entity.score);
        map.put("sentence_result", entity.sentence_result);
        map.put("spend_time", entity.spend_time);
        map.put("type", entity.type);
        // This op_path is the same one AbcSentenceHomeworkRequest uses, so both reach
        // "/exercise/shomework/submithomeworkabcsentence" and differ only in the entity type they
        // read.
        map.put("op_path", "exercise.shomework.submithomeworkabcsentence");

        return new GenericRequest<Object>(Object.class).requestWithHostF(map);
    }
}
