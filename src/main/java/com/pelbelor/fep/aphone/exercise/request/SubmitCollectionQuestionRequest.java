/*
 * Submits one answered question to the collection under
 * exercise.question.submitcollectionquestion. It takes the source type and source id from the
 * paper and sends the answer serialized as JSON in remark. The response is read as a plain Object.
 */
package com.pelbelor.fep.aphone.exercise.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.api.GenericRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.utils.JsonHp;

public class SubmitCollectionQuestionRequest extends RequestFactory {

    public static Request submitCollectionQuestion(QUserAnswerEntity userAnswer, PaperEntity paper) {
        Map<String, Object> params = new HashMap<>();
        params.put("question_guid", userAnswer.question_guid);
        // paper_type must be non-null, since getCode() is called on it.
        params.put("source_type", paper.paper_type.getCode());
        params.put("source_id", paper.business_id);
        try {
            // The flag is set on the caller's own answer object before serializing, so it appears
            // in the JSON and stays true on that object afterwards.
            userAnswer.can_submit = true;
            params.put("remark", JsonHp.toJson2(userAnswer));
        } catch (JSONException e) {
            // If serialization fails, remark is sent as an empty string, so the request is still
            // built and every key is present.
            params.put("remark", "");
            e.printStackTrace();
        }
        params.put("op_path", "exercise.question.submitcollectionquestion");
        TypeToken<Object> typeToken = new TypeToken<Object>() {
        };
        return new GenericRequest<>(typeToken)
                .requestWithHostH(params);
    }

    @Override
    public Request create(Object... params) {
        // Arguments are positional: the answer entity first, then the paper.
        return submitCollectionQuestion((QUserAnswerEntity) params[0], (PaperEntity) params[1]);
    }
}
