/*
 * Fetches the list of gold-coin reward tasks. The reply is parsed as a list of GlodTaskEntity. The
 * request takes no inputs.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.GlodTaskEntity;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description：获取金币任务列表
 */
public class RewardNoticeListRequest extends RequestFactory {

    public static Request fetchRewardNotices() {
        Map<String, Object> params = new HashMap<>();
        // A fixed user_type of 1 is sent on every call.
        params.put("user_type", 1);
        params.put("op_path","mall.reward.getnoticelist");
        TypeToken<List<GlodTaskEntity>> typeToken = new TypeToken<List<GlodTaskEntity>>(){};
        GenericRequest<List<GlodTaskEntity>> request = new GenericRequest<>(typeToken);
        return request.requestWithHostF(params);
    }

    @Override
    public Request create(Object... params) {
        // Any arguments are ignored.
        return fetchRewardNotices();
    }

}
