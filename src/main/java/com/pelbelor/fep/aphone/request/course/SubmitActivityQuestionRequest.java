/*
 * Collects, for each answered question, its guid, its correctness flag and its answer serialized
 * to JSON into three parallel lists. These are sent with the paper's business id, score and time
 * taken. Each question's user answer is also marked submittable on the caller's objects before
 * serialization.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.utils.JsonHp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 提交活动习题结果
 */
public class SubmitActivityQuestionRequest extends RequestFactory {

	@Override
	public Request create(Object... args) {
		return submitActivityQuestions((List<QInfoEntity>) args[0], (PaperEntity) args[1]);
	}

	public static Request submitActivityQuestions(List<QInfoEntity> qInfos,
			PaperEntity paperEntity) {

		Map<String, Object> params = new HashMap<String, Object>();
		List<String> question_guids = new ArrayList<String>();
		List<Integer> if_rights = new ArrayList<Integer>();
		List<String> userAnswers = new ArrayList<String>();
		// Every QInfoEntity must return a non-null getUserAnswer(), which is read several times
		// per question. An empty list sends three empty lists.
		for (int i = 0; i < qInfos.size(); i++) {
            // can_submit is set before serialization, so the JSON in remark carries it as true,
            // and the flag stays set on the caller's answer objects afterwards.
            qInfos.get(i).getUserAnswer().can_submit = true;
			question_guids.add(qInfos.get(i).getUserAnswer().question_guid);
			if_rights.add(qInfos.get(i).getUserAnswer().if_right);
			try {
				userAnswers.add(JsonHp.toJson2(qInfos.get(i).getUserAnswer()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		params.put("question_guids", question_guids);
		params.put("if_right", if_rights);
		params.put("remark", userAnswers);
		// The paper's business_id is sent as activity_id.
		params.put("activity_id", paperEntity.business_id);
		params.put("total_score", paperEntity.score);
		params.put("take_time", paperEntity.take_time);
		
		params.put("op_path", "activity.activityquestion.submitactivityquestionresult");
		TypeToken<Object> typeToken = new TypeToken<Object>() {
		};
		return new GenericRequest<Object>(typeToken).requestWithHostH(params);
	}
}
