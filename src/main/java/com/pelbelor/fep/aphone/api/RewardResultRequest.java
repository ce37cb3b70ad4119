/*
 * Submits a reward result for a module and score to mall.reward.submitrewardresult and expects an
 * AwardResultEntity back. The caller supplies the reward type, module id and score, while
 * user_type is always sent as 1.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.AwardResultEntity;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

public class RewardResultRequest extends RequestFactory{

	public static Request submitRewardResult(int type, int id, int score) {
		Map<String, Object> queries = new HashMap<String, Object>();
		// A constant, not taken from any argument.
		queries.put("user_type", 1);
		queries.put("reward_type", type);
		// The id argument is sent as modular_id and score as modular_score.
		queries.put("modular_id", id);
		queries.put("modular_score", score);
		queries.put("op_path", "mall.reward.submitrewardresult");
		TypeToken<AwardResultEntity> type2 = new TypeToken<AwardResultEntity>() {};
		return new GenericRequest<AwardResultEntity>(type2).requestWithHostF(queries);
	}

	@Override
	public Request create(Object... params) {
		// Positional: reward type, module id, score, each an Integer.
		return submitRewardResult((Integer) params[0], (Integer) params[1], (Integer) params[2]);
	}
}
