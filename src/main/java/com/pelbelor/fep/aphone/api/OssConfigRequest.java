package com.pelbelor.fep.aphone.api;

import com.pelbelor.fep.aphone.entity.oss.OssConfigEntity;
import zhl.common.request.BaseRequest;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * Description：获取阿里oss配置
 */
public class OssConfigRequest extends BaseRequest {

    public Request fetchOssConfig() {
        Map<String, Object> map = new HashMap<>();
        map.put("op_path","config.common.getossconfig");
        map.put("module_name","abctime");
        GenericRequest<OssConfigEntity> request = new GenericRequest<>(OssConfigEntity.class);
        return request.requestWithHostF(map);
    }


    @Override
    public Request createRequest(Object... params) {
        return fetchOssConfig();
    }

}
