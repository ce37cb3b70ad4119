/*
 * Fetches the periods of one lesson as a List of OutwardPeriodEntity, keyed only by lesson_id.
 */
package com.pelbelor.fep.aphone.request.extend;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.outward.OutwardPeriodEntity;
import com.pelbelor.fep.aphone.api.GenericRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

/**
 * 获取校外课课时
 * 
 */
public class PeriodData extends RequestFactory {

	@Override
	public Request create(Object... objs){
		// The single argument is an Integer lesson id unboxed to int, so null throws
		// NullPointerException.
		return getPeriodData((Integer)objs[0]);
	}

	public static Request getPeriodData(int lesson_id){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("lesson_id", lesson_id);
		params.put("op_path", "course.extend.getperioddata");
		// No response listener is attached here, so the returned request carries none from this
		// class.
		return new GenericRequest<List<OutwardPeriodEntity>>(
				new TypeToken<List<OutwardPeriodEntity>>() {
				}).requestWithHostF(params);
	}
}
