/*
 * Builds the request that uploads one ABCTime quiz result. book_id, score and user_answer are
 * copied from the given entity into the parameter map, and the reply is parsed as
 * ReadSubmitResponseEntity. create takes that entity as its only argument.
 */
package com.pelbelor.fep.aphone.api;

import com.pelbelor.fep.aphone.entity.abctime.ABCTimeQuizResultEntity;
import com.pelbelor.fep.aphone.entity.abctime.ReadSubmitResponseEntity;

import java.util.HashMap;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

/**
 * 类名: AbcTimeQuizResultRequest.java
 * 描述: ABCTime提交作答成绩接口请求
 */
public class AbcTimeQuizResultRequest extends RequestFactory {

    /**
     * 获取上传作答结果请求
     */
    public Request submitQuizResult(ABCTimeQuizResultEntity quizResultEntity)
    {
        HashMap<String ,Object> params = new HashMap<>();
        params.put("book_id",  quizResultEntity.book_id);
        params.put("score",  quizResultEntity.score);
        params.put("user_answer",  quizResultEntity.user_answer);
        params.put("op_path", "abctime.book.submitquizresult");

        // The response type is not generic, so the Class form of GenericRequest is used instead of
        // a TypeToken.
        GenericRequest<ReadSubmitResponseEntity> genericRequest =new GenericRequest<>(ReadSubmitResponseEntity.class);
        return genericRequest.requestWithHostF(params);
    }

    @Override
    public Request create(Object... args) {
        return submitQuizResult((ABCTimeQuizResultEntity) args[0]);
    }
}
