/*
 * Builds the request for one unit's word exercise score history, parsed into a list of
 * PaperScoreHistory.
 */
package com.pelbelor.fep.aphone.exercise.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.question.PaperScoreHistory;
import com.pelbelor.fep.aphone.api.GenericRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class UnitWordHistoryRequest extends RequestFactory {

    public static Request getUnitWordHistory(int unitId) {
        Map<String, Object> params = new HashMap<>();
        params.put("unit_id", unitId);
        params.put("op_path", "exercise.shomework.getunitwordhistoryresult");
        // The anonymous subclass keeps the element type for Gson, the same type the paper score
        // history request uses.
        TypeToken<List<PaperScoreHistory>> typeToken = new TypeToken<List<PaperScoreHistory>>() {
        };
        return new GenericRequest<List<PaperScoreHistory>>(typeToken).requestWithHostH(params);
    }

    @Override
    public Request create(Object... params) {
        // Only params[0], the unit id, is read, and it must be a boxed Integer.
        return getUnitWordHistory((int) params[0]);
    }
}
