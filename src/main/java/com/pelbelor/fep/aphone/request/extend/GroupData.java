/*
 * Fetches the groups of one lesson period as a list of OutwardPeriodGroupEntity. A response
 * listener then stamps the requested period id onto each returned group.
 */
package com.pelbelor.fep.aphone.request.extend;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.outward.OutwardPeriodGroupEntity;
import com.pelbelor.fep.aphone.api.GenericRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * 获取校外课题组
 * 
 */
public class GroupData extends RequestFactory {

	@Override
	public Request create(Object... objs){
		return getGroupData((Integer)objs[0], (Integer)objs[1]);
	}

	/**
	 * period_id is final so the anonymous listener below can capture it.
	 */
	public static Request getGroupData(int lesson_id, final int period_id){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("lesson_id", lesson_id);
		params.put("period_id", period_id);
		params.put("op_path", "course.extend.getgroupdata");
		Request request = new GenericRequest<List<OutwardPeriodGroupEntity>>(
				new TypeToken<List<OutwardPeriodGroupEntity>>() {
				}).requestWithHostF(params);
		request.setOnResponseListener(new Request.OnResponseListener() {
			@Override
			public void onResponse(Response response) {
				// Runs whenever data is present, without checking isSuccess; with null data
				// nothing is stamped.
				if (response.getData() != null) {
					List<OutwardPeriodGroupEntity> list = (List<OutwardPeriodGroupEntity>) response.getData();
					Iterator<OutwardPeriodGroupEntity> it = list.iterator();
					while (it.hasNext()) {
						// Requesting period 7 yields groups whose period_id is each set to 7,
						// whatever the response held.
						it.next().period_id = period_id;
					}
				}
			}
		});
		return request;
	}
}
