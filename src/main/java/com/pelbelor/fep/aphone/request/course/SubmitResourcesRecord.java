/*
 * Submits a resource study record of module, score, star and index. A response listener, attached
 * before the request is returned, credits a positive gold amount through AwardUtil.addGold when
 * the server reports success.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.course.CourseGoldEntity;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.util.AwardUtil;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * 提交资源学习记录
 * 
 */
public class SubmitResourcesRecord extends RequestFactory {

	@Override
	public Request create(Object... objs) {
		// Takes four Integer arguments in order module_id, score, star, index. Each is unboxed, so
		// a null throws NullPointerException.
		return submitResourcesRecord((Integer) objs[0], (Integer) objs[1],
				(Integer) objs[2], (Integer) objs[3]);
	}

	public static Request submitResourcesRecord(int module_id, int score,
			int star, int index) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("module_id", module_id);
		params.put("score", score);
		params.put("star", star);
		params.put("index", index);
		params.put("op_path", "course.inner.submitresourcesstudyrecord");

		Request request = new GenericRequest<CourseGoldEntity>(
				new TypeToken<CourseGoldEntity>() {
				}).requestWithHostF(params);
		request.setOnResponseListener(new Request.OnResponseListener() {
			@Override
			public void onResponse(Response response) {
				if (response.isSuccess()) {
					CourseGoldEntity command = (CourseGoldEntity) response
							.getData();
					// Null data, or gold of zero or less, leaves the award untouched.
					if (command != null && command.gold > 0) {
						AwardUtil.addGold(command.gold);
					}
				}
			}
		});
		return request;
	}
}
