/*
 * Asks the server for the reward of one PK record.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * Description：获取PK奖励
 */
public class PkRewardRequest extends RequestFactory{

    public Request fetchPkReward(int recordId) {
        Map<String, Object> params = new HashMap<>();
        params.put("record_id", recordId);
        params.put("op_path", "abctime.book.getpkreward");
        // The reply type is plain Object, so the body is not mapped to any entity class and
        // callers get whatever structure the parser produces.
        TypeToken<Object> typeToken = new TypeToken<Object>(){};
        GenericRequest<Object> request = new GenericRequest<>(typeToken);
        return request.requestWithHostF(params);
    }

    @Override
    public Request create(Object... params) {

        // The record id must be a boxed Integer.
        int recordId = (int) params[0];
        return fetchPkReward(recordId);
    }

}
