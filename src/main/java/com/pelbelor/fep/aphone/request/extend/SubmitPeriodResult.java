/*
 * Submits a period's study result. It copies the lesson, period, question guids, correctness,
 * remarks and star of one OutwardQSubmitEntity into the parameter map and expects the response
 * data as an Integer.
 */
package com.pelbelor.fep.aphone.request.extend;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.outward.OutwardQSubmitEntity;
import com.pelbelor.fep.aphone.api.GenericRequest;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

/**
 * 提交课时学习记录
 * 
 */
public class SubmitPeriodResult extends RequestFactory {

	@Override
	public Request create(Object... objs){
		return submitPeriodResult((OutwardQSubmitEntity)objs[0]);
	}

	public static Request submitPeriodResult(OutwardQSubmitEntity entity){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("lesson_id", entity.lesson_id);
		params.put("period_id", entity.period_id);
		// question_guids, if_right and remark go out in whatever form the entity holds them,
		// unlike SubmitQuestionResult, which builds these lists itself.
		params.put("question_guids", entity.question_guids);
		params.put("if_right", entity.if_right);
		params.put("remark", entity.remark);
		params.put("star", entity.star);
		params.put("op_path", "course.extend.submitperiodresult");
		return new GenericRequest<Integer>(
				new TypeToken<Integer>() {
				}).requestWithHostF(params);
	}
}
