/*
 * Builds the request that submits an ABC PK homework result. create unpacks one
 * AbcHomeworkResultEntity, submitAbcPkHomework copies its fields into a parameter map, and
 * GenericRequest turns that map into a Request whose reply is parsed as a plain Object.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.abctime.AbcHomeworkResultEntity;

import java.util.HashMap;

import zhl.common.request.Request;

public class AbcPkHomeworkRequest extends zhl.common.request.RequestFactory {

    @Override
    public Request create(Object... params) {
        // params[0] must be an AbcHomeworkResultEntity: an empty array throws
        // ArrayIndexOutOfBoundsException and any other type throws ClassCastException.
        return submitAbcPkHomework((AbcHomeworkResultEntity) params[0]);
    }

    public Request submitAbcPkHomework(AbcHomeworkResultEntity entity) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // GenericRequest.createRequest swaps the dots for slashes, so this posts to the base URL
        // plus "/exercise/shomework/submithomeworkabcpk".
        map.put("op_path", "exercise.shomework.submithomeworkabcpk");
        map.put("type", entity.type);
        map.put("homework_id", entity.homework_id);
        map.put("book_id", entity.book_id);
        map.put("score", entity.score);
        map.put("spend_time", entity.spend_time);
        map.put("record_id", entity.record_id);
        map.put("homework_item_type", entity.homework_item_type);
        TypeToken<Object> typeToken = new TypeToken<Object>() {
        };

        return new GenericRequest<Object>(typeToken).requestWithHostF(map);
    }
}
