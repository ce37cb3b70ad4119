/*
 * Submits the results of a unit word exercise under exercise.shomework.submitunitwordresult.
 * Parallel lists of question GUIDs, correctness flags and JSON-serialized answers are built in one
 * pass, then sent with the unit id from paper.business_id and the total score. Each caller-owned
 * answer object is left with can_submit set to true.
 */
package com.pelbelor.fep.aphone.exercise.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.api.GenericRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.utils.JsonHp;

public class SubmitUnitWordResultRequest extends RequestFactory {

    public static Request submitUnitWordResult(List<QInfoEntity> qInfoEntityList, PaperEntity paper) {
        Map<String, Object> params = new HashMap<>();
        List<String> guids = new ArrayList<>();
        List<Integer> ifRight = new ArrayList<>();
        List<String> remarks = new ArrayList<>();
        // The lists keep input order, one element per question; for example, three answers yield
        // three GUIDs and three if_right values, and an empty input sends empty lists.
        for (QInfoEntity entity : qInfoEntityList) {
            // Setting the flag before serializing puts it in each remark JSON; a null
            // getUserAnswer() throws here.
            entity.getUserAnswer().can_submit = true;
            guids.add(entity.getUserAnswer().question_guid);
            ifRight.add(entity.getUserAnswer().if_right);
            try {
                remarks.add(JsonHp.toJson2(entity.getUserAnswer()));
            } catch (JSONException e) {
                // On failure only the stack trace is printed and no remark is added, so remark
                // then has one fewer item than question_guids.
                e.printStackTrace();
            }
        }
        params.put("question_guids", guids);
        params.put("if_right", ifRight);
        params.put("remark", remarks);
        // The same business_id field goes out as unit_id here, not as homework_id or paper_id.
        params.put("unit_id", paper.business_id);
        params.put("total_score", paper.score);
        params.put("op_path", "exercise.shomework.submitunitwordresult");
        TypeToken<Object> typeToken = new TypeToken<Object>() {
        };
        return new GenericRequest<>(typeToken)
                .requestWithHostH(params);
    }

    @Override
    public Request create(Object... params) {
        // A wrong type in either position fails at the cast.
        return submitUnitWordResult((List<QInfoEntity>) params[0], (PaperEntity) params[1]);
    }
}
