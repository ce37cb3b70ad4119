/*
 * Submits a handwritten-word homework result. It flattens the per-word results into three parallel
 * lists and adds the total score, homework id, time and item type.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.HandwritingResultEntity;
import com.pelbelor.fep.aphone.entity.HandwritingScoreEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class SubmitHandwritingWordResultRequest extends RequestFactory{

    public Request createRequest(HandwritingScoreEntity data) {
        // The three lists are filled in the same loop, so index i of if_right, remark and word_ids
        // always refers to the same word; an empty resultList sends three empty lists.
        List<Integer> correct_sentence = new ArrayList<Integer>();
        List<String> remark = new ArrayList<String>();
        List<Integer> wordIds = new ArrayList<Integer>();
        for (HandwritingResultEntity result : data.resultList) {
            // Correctness is sent as 1 or 0 and not as a boolean.
            correct_sentence.add(result.isCorrect ? 1 : 0);
            remark.add(result.result);
            wordIds.add(result.id);
        }
        
        HashMap<String, Object> p = new HashMap<String,Object>();
        // The entity's score is multiplied by 100 before sending.
        p.put("total_score", data.score * 100);
        p.put("homework_id", data.homework_id);
        p.put("if_right", correct_sentence);
        p.put("remark", remark);
        p.put("spend_time", data.spend_time);
        p.put("homework_item_type", data.homework_item_type);
        p.put("word_ids", wordIds);
        
        p.put("op_path", "exercise.shomework.submithomeworkwritewordresult");
        TypeToken type = new TypeToken<Object>(){};
        return new GenericRequest(type).requestWithHostF(p);
    }

    @Override
    public Request create(Object... args) {
        return createRequest((HandwritingScoreEntity)args[0]);
    }
}
