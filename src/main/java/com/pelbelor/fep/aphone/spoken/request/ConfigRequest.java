/*
 * Fetches one common configuration value by key. create takes the key from its first argument and
 * delegates to getConfig, which sends it with op_path config.common.getconfig through
 * GenericRequest's requestWithHostD and parses the reply as a SpokenConfigEntity.
 */
package com.pelbelor.fep.aphone.spoken.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.spoken.SpokenConfigEntity;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class ConfigRequest extends RequestFactory {

    public static final String MIGU_ITEM_SHOW = "migu_item_show";//咪咕图标开关

    // 课程背景图获取地址
    public static final String COURSE_BACKGROUND_IMG_URL = "course_background_img_url";

    @Override
    public Request create(Object... params) {
        // The first argument must be a String key; any other type fails this cast with a
        // ClassCastException.
        String key = (String) params[0];
        return getConfig(key);
    }

    /**
     * 通用配置项获取
     */
    public static Request getConfig(String key) {
        Map<String, Object> params = new HashMap<>();
        params.put("key", key);
        params.put("op_path", "config.common.getconfig");
        TypeToken<SpokenConfigEntity> type = new TypeToken<SpokenConfigEntity>() {
        };
        return new GenericRequest(type).requestWithHostD(params);
    }
}
