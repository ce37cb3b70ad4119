/*
 * Builds the exercise.question.deletefeedbackquestion call for one question GUID under a given
 * type. The response is read only as a plain Object, so no entity is produced.
 */
package com.pelbelor.fep.aphone.exercise.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class DeleteFeedbackQuestionRequest extends RequestFactory {

    public static Request deleteFeedbackQuestion(int type, String questionGuid) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("question_guid", questionGuid);
        params.put("op_path", "exercise.question.deletefeedbackquestion");
        // An Object token parses the body generically, not into an entity class.
        TypeToken<Object> typeToken = new TypeToken<Object>() {
        };
        return new GenericRequest<>(typeToken)
                .requestWithHostH(params);
    }

    @Override
    public Request create(Object... params) {
        // Arguments are positional: an Integer type first, then the String GUID.
        return deleteFeedbackQuestion((int) params[0], (String) params[1]);
    }
}
