/*
 * Fetches the word-writing report for one homework item as a list of QUserAnswerEntity. The
 * student id comes from the app, not from the caller.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.List;

/**
 * 作业报告之单词书写
 * 
 */
public class HomeworkWordReportRequest extends RequestFactory {
	public Request getHomeworkWordReport(int homeworkId, int homeworkItemType) {
		HashMap<String, Object> args = new HashMap<>();
		args.put("homework_id", homeworkId);
		// The student id is whatever OwnApplicationLike holds at the moment the request is built.
		args.put("student_id", OwnApplicationLike.getUserId());
		args.put("homework_item_type", homeworkItemType);
		args.put("op_path", "exercise.homeworkreport.gethomeworkwritewordreport");
		TypeToken<List<QUserAnswerEntity>> typeToken = new TypeToken<List<QUserAnswerEntity>>() {
		};

		return new GenericRequest<>(typeToken).requestWithHostF(args);
	}

	@Override
	public Request create(Object... params) {
		// Expects the homework id, then the item type, both as Integer.
		return getHomeworkWordReport((int) params[0], (int) params[1]);
	}
}
