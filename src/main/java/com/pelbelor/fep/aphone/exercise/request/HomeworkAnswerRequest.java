/*
 * Builds the request for the stored answers of one homework, filtered by type and parsed into a
 * list of QUserAnswerEntity.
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

public class HomeworkAnswerRequest extends RequestFactory {

    public static Request getHomeworkAnswer(int homeworkId, int type) {
        Map<String, Object> params = new HashMap<>();
        params.put("homework_id", homeworkId);
        params.put("type", type);
        params.put("op_path", "exercise.shomework.gethomeworkanswer");
        // The anonymous subclass preserves the list's element type so Gson can build
        // QUserAnswerEntity objects.
        TypeToken<List<QUserAnswerEntity>> typeToken = new TypeToken<List<QUserAnswerEntity>>() {
        };
        return new GenericRequest<List<QUserAnswerEntity>>(typeToken)
                .requestWithHostH(params);
    }

    @Override
    public Request create(Object... params) {
        // params[0] is the homework id and params[1] the type, and both must be Integers.
        return getHomeworkAnswer((int) params[0], (int) params[1]);
    }
}
