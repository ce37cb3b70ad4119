/*
 * Builds a parameterless request for the feedback question count, parsed into a
 * QCollectionCountEntity.
 */
package com.pelbelor.fep.aphone.exercise.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.question.QCollectionCountEntity;
import com.pelbelor.fep.aphone.api.GenericRequest;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class FeedbackQuestionCountRequest extends RequestFactory {

    public static Request getFeedbackQuestionCount() {
        Map<String, Object> params = new HashMap<>();
        params.put("op_path", "exercise.question.getfeedbackquestioncount");
        // The anonymous subclass carries the entity type to Gson at runtime.
        TypeToken<QCollectionCountEntity> typeToken = new TypeToken<QCollectionCountEntity>() {
        };
        return new GenericRequest<QCollectionCountEntity>(typeToken)
                .requestWithHostH(params);
    }

    @Override
    public Request create(Object... params) {
        // Any arguments passed in are ignored, because the call sends only its op_path.
        return getFeedbackQuestionCount();
    }
}
