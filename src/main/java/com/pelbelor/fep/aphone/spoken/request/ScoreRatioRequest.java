/*
 * Fetches the score ratio configuration. create ignores its arguments, and getScoreRatioConfig
 * sends only op_path oral.spokenmanager.getratioconfig through requestWithHostF, decoding a List
 * of ScoreRatioEntity.
 */
package com.pelbelor.fep.aphone.spoken.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.ScoreRatioEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class ScoreRatioRequest extends RequestFactory {

    @Override
    public Request create(Object... params) {
        return getScoreRatioConfig();
    }

    /**
     * 评测分数比例配置接口
     */
    public static Request getScoreRatioConfig() {
        Map<String, Object> params = new HashMap<>();
        // The map holds nothing but op_path, so every call issues the same request.
        params.put("op_path", "oral.spokenmanager.getratioconfig");
        TypeToken<List<ScoreRatioEntity>> type = new TypeToken<List<ScoreRatioEntity>>() {
        };
        return new GenericRequest(type).requestWithHostF(params);
    }
}
