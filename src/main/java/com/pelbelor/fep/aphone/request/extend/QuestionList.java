/*
 * Fetches a batch of questions by guid. A response listener hands any returned list to
 * QuestionPaperHelper.cacheQuestionAudio.
 */
package com.pelbelor.fep.aphone.request.extend;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * 批量获取试题列表
 * 
 */
public class QuestionList extends RequestFactory {

	@Override
	public Request create(Object... objs) {
		return getQuestionList((String) objs[0]);
	}

	public static Request getQuestionList(String question_guid_list) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The comma-separated string becomes a String array. "a,b,c" gives three guids, while
		// "a,b," gives two because split drops trailing empty strings. A null string throws
		// NullPointerException.
		params.put("question_guid_list", question_guid_list.split(","));
		params.put("op_path", "exercise.question.getquestionlist");
		Request request = new GenericRequest<List<QInfoEntity>>(
                new TypeToken<List<QInfoEntity>>() {}).requestWithHostH(params);
		request.setOnResponseListener(new Request.OnResponseListener() {
			@Override
			public void onResponse(Response response) {
				// Audio caching runs whenever data is non-null, regardless of the success flag.
				if (response.getData() != null) {
					QuestionPaperHelper.cacheQuestionAudio((List) response.getData());
				}
			}
		});
		return request;
	}
}
