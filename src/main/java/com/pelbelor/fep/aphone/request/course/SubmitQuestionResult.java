/*
 * Submits a batch of answered questions and credits any gold the server returns.
 * submitQuestionResult flattens the questions into four parallel lists keyed by position: guid,
 * correctness, collection flag and JSON remark. It marks each answer as submittable and builds the
 * request. A response listener then passes a positive gold amount to AwardUtil.addGold.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.course.CourseGoldEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.util.AwardUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.JsonHp;

/**
 * 提交答题结果
 * 
 */
public class SubmitQuestionResult extends RequestFactory {

	@Override
	public Request create(Object... objs) {
		// Argument order is questions, score, courseType, index, module_id. The list cast is
		// unchecked, so wrong element types surface only when the loop reads them.
		return submitQuestionResult((List<QInfoEntity> ) objs[0], (Integer) objs[1],
				(Integer) objs[2], (Integer) objs[3], (Integer) objs[4]);
	}

	public static Request submitQuestionResult(List<QInfoEntity> qInfos,
			int score, int courseType, int index, int module_id) {
		Map<String, Object> params = new HashMap<String, Object>();
		List<String> question_guids = new ArrayList<String>();
		List<Integer> if_rights = new ArrayList<Integer>();
		List<Integer> if_collections = new ArrayList<Integer>();
		List<String> remarks = new ArrayList<String>();

		// Take two questions where the first is classify 2 with three sub-questions and the second
		// is plain. Each list ends with four entries: the three subs, then the second question.
		for (QInfoEntity qInfo : qInfos) {
			// classify 2: the question carries sub-questions, each submitted separately
			if (qInfo.classify == 2 && qInfo.subQuestionList.size()>0) {
				for (QInfoEntity subQuestion : qInfo.subQuestionList) {
					// Sets can_submit on the caller's own answer objects, so the flag stays set
					// after this call.
					subQuestion.getUserAnswer().can_submit = true;
					question_guids.add(subQuestion.getUserAnswer().question_guid);
					if_rights.add(subQuestion.getUserAnswer().if_right);
					// if_collection is 0 for every submitted entry.
					if_collections.add(0);
					try {
						remarks.add(JsonHp.toJson2(subQuestion
								.getUserAnswer()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				continue;
			}
			// Also reached by a classify 2 question whose sub-question list is empty; that
			// question is then submitted on its own.
			qInfo.getUserAnswer().can_submit = true;
			question_guids.add(qInfo.getUserAnswer().question_guid);
			if_rights.add(qInfo.getUserAnswer().if_right);
			if_collections.add(0);
			try {
				remarks.add(JsonHp.toJson2(qInfo.getUserAnswer()));
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		params.put("course_type", courseType);
		params.put("if_right", if_rights);
		params.put("if_collection", if_collections);
		params.put("question_guids", question_guids);
		params.put("index", index);
		params.put("remark", remarks);
		params.put("module_id", module_id);
		params.put("score", score);
		params.put("op_path", "course.inner.submitquestionresult");

		Request request = new GenericRequest<CourseGoldEntity>(
				new TypeToken<CourseGoldEntity>() {
				}).requestWithHostH(params);

		request.setOnResponseListener(new Request.OnResponseListener() {
			@Override
			public void onResponse(Response response) {
				if (response.isSuccess()) {
					CourseGoldEntity command = (CourseGoldEntity) response
							.getData();
					// Only a non-null result with gold above zero is credited; zero or negative
					// gold is ignored.
					if (command != null && command.gold > 0) {
						AwardUtil.addGold(command.gold);
					}

				}
			}
		});

		return request;

	}
}
