/*
 * Builds the request that submits one dubbing attempt. create unpacks the single entity argument,
 * and submitDubResult copies its fields into a parameter map sent through GenericRequest with an
 * untyped result.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.dubbing.UserDubResultEntity;
import com.pelbelor.fep.aphone.api.GenericRequest;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

/**
 * 提交配音结果
 * 
 */
public class SubmitDubResult extends RequestFactory {

	@Override
	public Request create(Object... objs) {
		// The first argument must be a UserDubResultEntity. Any other type throws
		// ClassCastException, and an empty argument array throws ArrayIndexOutOfBoundsException.
		return submitDubResult((UserDubResultEntity) objs[0]);
	}

	public Request submitDubResult(UserDubResultEntity entity) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("catalog_id", entity.catalog_id);
		params.put("material_id", entity.material_id);
		params.put("module_id", entity.module_id);
		params.put("user_audio_url", entity.user_audio_url);
		// Score is sent multiplied by 100 rather than as stored.
		params.put("score", entity.score * 100);
		params.put("star", entity.star);
		params.put("op_path", "course.dub.submitdubresult");
		return new GenericRequest<Object>(new TypeToken<Object>() {
		}).requestWithHostF(params);
	}
}
