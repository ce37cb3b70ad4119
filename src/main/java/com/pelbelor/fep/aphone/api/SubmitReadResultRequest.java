/*
 * Submits a dubbing result. Four fields are copied from an ABCTimeReadResultEntity into a
 * parameter map, and the reply is parsed as a separate ReadSubmitResponseEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.pelbelor.fep.aphone.entity.abctime.ABCTimeReadResultEntity;
import com.pelbelor.fep.aphone.entity.abctime.ReadSubmitResponseEntity;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * Description：提交配音成绩
 */
public class SubmitReadResultRequest extends RequestFactory {

    public Request submitReadResult(ABCTimeReadResultEntity entity) {

        Map<String, Object> params = new HashMap<>();
        // Only book_id, type, score and sentence_result leave the entity; its other fields are not
        // sent. A null entity throws NullPointerException here.
        params.put("book_id", entity.book_id);
        params.put("type", entity.type);
        params.put("score", entity.score);
        params.put("sentence_result", entity.sentence_result);
        params.put("op_path","abctime.book.submitreadresult");
        GenericRequest<ReadSubmitResponseEntity> request = new GenericRequest<>(ReadSubmitResponseEntity.class);
        return request.requestWithHostF(params);
    }


    @Override
    public Request create(Object... params) {

        // The single argument must be an ABCTimeReadResultEntity.
        ABCTimeReadResultEntity entity = (ABCTimeReadResultEntity) params[0];

        return submitReadResult(entity);
    }

}
