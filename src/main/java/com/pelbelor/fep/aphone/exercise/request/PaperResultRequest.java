/*
 * Builds the request for a paper's recorded answers, parsed into a list of QUserAnswerEntity.
 */
package com.pelbelor.fep.aphone.exercise.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.api.GenericRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class PaperResultRequest extends RequestFactory {

    public static Request getPaperResult(int paperId) {
        Map<String, Object> params = new HashMap<>();
        params.put("paper_id", paperId);
        params.put("op_path", "exercise.paper.getpaperresult");
        // The anonymous subclass keeps the generic element type available to Gson at runtime.
        TypeToken<List<QUserAnswerEntity>> typeToken = new TypeToken<List<QUserAnswerEntity>>() {
        };
        return new GenericRequest<List<QUserAnswerEntity>>(typeToken)
                .requestWithHostH(params);
    }

    @Override
    public Request create(Object... params) {
        // A non-Integer or null first argument fails at the cast or at unboxing.
        return getPaperResult((int) params[0]);
    }
}
