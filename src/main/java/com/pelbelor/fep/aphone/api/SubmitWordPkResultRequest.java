/*
 * Builds the request that submits a word PK round: book id, win flag, own score, opponent score,
 * PK record id and the user's answer. The reply is untyped.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.abctime.SubmitEntity;

import java.util.HashMap;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class SubmitWordPkResultRequest extends RequestFactory {

    public SubmitWordPkResultRequest() {}

    public Request createRequest(SubmitEntity entity) {

        HashMap<String, Object> p = new HashMap<>();

        p.put("book_id", entity.book_id);
        p.put("if_win", entity.if_win);
        p.put("score", entity.score);
        // be_pk_score carries the opponent's score next to the user's own score.
        p.put("be_pk_score", entity.be_pk_score);
        p.put("pk_record_id", entity.pk_record_id);
        p.put("user_answer", entity.user_answer);

        p.put("op_path", "abctime.book.submitwordpkresult");

        TypeToken type = new TypeToken<Object>(){};
        return new GenericRequest(type).requestWithHostF(p);
    }

    @Override
    public Request create(Object... args) {
        return createRequest((SubmitEntity)args[0]);
    }
}
