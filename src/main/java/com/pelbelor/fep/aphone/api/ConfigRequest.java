/*
 * Fetches one common config entry by key. On success it writes the caller's tag onto the returned
 * SpokenConfigEntity, so the result carries the tag it was asked with. The three constants are key
 * strings for getConfig.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.spoken.SpokenConfigEntity;

import java.util.HashMap;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;

/**
 * 描述：获取通用配置
 */
public class ConfigRequest extends RequestFactory {

    // 通用配置
    public static final String HOME_PAGE_WEB_TAB_KEY = "home_page_web_tab";
    public static final String TUTORING_CLASS_ITEM_NAME_KEY = "tutoring_class_item_name"; // 辅导班栏目名称
    public static final String MIGU_ITEM_REDIRECT_URL_KEY = "migu_item_rediect_url";

    /**
     * 获取通用配置
     */
    public static Request getConfig(final String key, final String tag) {
        HashMap<String, Object> params = new HashMap<>();
        // 请求参数设置
        params.put("key", key);
        params.put("op_path", "config.common.getconfig");

        // 请求数据设置
        TypeToken<SpokenConfigEntity> type = new TypeToken<SpokenConfigEntity>() {
        };
        GenericRequest<SpokenConfigEntity> genericRequest = new GenericRequest<>(type);
        Request request = genericRequest.requestWithHostD(params);
        request.setOnResponseListener(new Request.OnResponseListener() {
            @Override
            public void onResponse(Response response) {
                boolean success = response.isSuccess();
                if (success) {
                    SpokenConfigEntity result = (SpokenConfigEntity) response.getData();
                    // The tag is set only when isSuccess() is true. Example:
                    // getConfig(HOME_PAGE_WEB_TAB_KEY, "home") yields an entity whose tag is
                    // "home".
                    result.tag = tag;
                }
            }
        });
        return request;
    }

    @Override
    public Request create(Object... args) {
        // args order: key, then tag, both Strings.
        return getConfig((String)args[0], (String)args[1]);
    }
}
