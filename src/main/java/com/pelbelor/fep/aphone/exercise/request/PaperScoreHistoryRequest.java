/*
 * Builds the request for a paper's score history, read into a list of PaperScoreHistory.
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

public class PaperScoreHistoryRequest extends RequestFactory {

    public static Request getPaperScoreHistory(int paperId) {
        Map<String, Object> params = new HashMap<>();
        params.put("paper_id", paperId);
        params.put("op_path", "exercise.paper.getpaperhistoryresult");
        // The anonymous TypeToken subclass keeps List<PaperScoreHistory> visible at runtime for
        // parsing.
        TypeToken<List<PaperScoreHistory>> typeToken = new TypeToken<List<PaperScoreHistory>>() {
        };
        return new GenericRequest<List<PaperScoreHistory>>(typeToken).requestWithHostH(params);
    }

    @Override
    public Request create(Object... params) {
        // Only params[0], the paper id, is read, and any further arguments are ignored.
        return getPaperScoreHistory((int) params[0]);
    }
}
