/*
 * Builds the request that submits per-lesson scores for a homework. It sends the lesson ids and
 * scores as lists, plus a finish flag, and parses the reply as a plain Object.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import zhl.common.request.Request;

public class SubmitLessonResultRequest extends zhl.common.request.RequestFactory {

    /**
     * lesson_ids and scores are put in the map as they are, so the method does not check that they
     * have the same length or line up by index.
     */
    public static Request submitLessonResult(int homework_id, ArrayList<Integer> lesson_ids, ArrayList<Integer> scores, int if_finish) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("homework_id", homework_id);
        params.put("lesson_ids", lesson_ids);
        params.put("scores", scores);
        params.put("if_finish", if_finish);
        params.put("op_path", "exercise.shomework.submitlessonresult");
        TypeToken<Object> typeToken = new TypeToken<Object>() {
        };
        // requestWithHostH calls createRequest with ServerConfig.getBaseUrl(), the same as
        // requestWithHostF.
        return new GenericRequest<>(typeToken).requestWithHostH(params);
    }

    @Override
    public Request create(Object... params) {
        // The raw ArrayList casts are unchecked: they only confirm that each argument is an
        // ArrayList, not what its elements are.
        return submitLessonResult((int) params[0], (ArrayList) params[1], (ArrayList) params[2], (int) params[3]);
    }


}
