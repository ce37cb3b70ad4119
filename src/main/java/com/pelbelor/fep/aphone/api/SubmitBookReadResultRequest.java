/*
 * Builds the request that submits a book reading result: book id, score, per-sentence result and a
 * round type. Unlike most factories here, createRequest is an instance method, and the reply is
 * parsed as a SubmitPKResultEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.abctime.SubmitEntity;
import com.pelbelor.fep.aphone.entity.abctime.SubmitPKResultEntity;

import java.util.HashMap;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class SubmitBookReadResultRequest extends RequestFactory {

    /**
     * Values for the type argument of createRequest; the method passes the given int through
     * without checking it against these.
     */
    public static final int TYPE_FIRST = 1;
    public static final int TYPE_SECOND = 2;

    public Request createRequest(SubmitEntity entity, int type) {

        HashMap<String, Object> params = new HashMap<>();

        params.put("book_id", entity.book_id);
        params.put("score", entity.score);
        params.put("sentence_result", entity.sentence_result);
        params.put("type", type);

        params.put("op_path", "abctime.book.submitreadresult");

        // Named type2 because the int parameter already uses the name type.
        TypeToken type2 = new TypeToken<SubmitPKResultEntity>() {
        };
        return new GenericRequest(type2).requestWithHostF(params);
    }

    @Override
    public Request create(Object... args) {
        return createRequest((SubmitEntity) args[0], (int)args[1]);
    }
}
