/*
 * Fetches the OSS storage configuration for the abctime module. The reply is parsed as
 * OssConfigEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.pelbelor.fep.aphone.entity.oss.OssConfigEntity;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * Description：获取阿里oss配置
 */
public class OssConfigRequest extends RequestFactory {

    public Request fetchOssConfig() {
        Map<String, Object> map = new HashMap<>();
        map.put("op_path","config.common.getossconfig");
        // The module name is fixed, so every call gets the same module's configuration.
        map.put("module_name","abctime");
        GenericRequest<OssConfigEntity> request = new GenericRequest<>(OssConfigEntity.class);
        return request.requestWithHostF(map);
    }


    @Override
    public Request create(Object... params) {
        // Any arguments are ignored.
        return fetchOssConfig();
    }

}
