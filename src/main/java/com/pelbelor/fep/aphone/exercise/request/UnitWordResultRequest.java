/*
 * Builds the request for one unit's word exercise answers, with type_id fixed at 2 and the result
 * parsed into a list of QUserAnswerEntity.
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

public class UnitWordResultRequest extends RequestFactory {

    public static Request getUnitWordResult(int unitId) {
        Map<String, Object> params = new HashMap<>();
        params.put("unit_id", unitId);
        // type_id is a constant and callers cannot change it.
        params.put("type_id", 2);
        params.put("op_path", "exercise.shomework.getunitwordresult");
        // The anonymous subclass preserves the generic element type for parsing.
        TypeToken<List<QUserAnswerEntity>> typeToken = new TypeToken<List<QUserAnswerEntity>>() {
        };
        return new GenericRequest<List<QUserAnswerEntity>>(typeToken)
                .requestWithHostH(params);
    }

    @Override
    public Request create(Object... params) {
        // The unit id must arrive as a boxed Integer in the first slot.
        return getUnitWordResult((int) params[0]);
    }
}
