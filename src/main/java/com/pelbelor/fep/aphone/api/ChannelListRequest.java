/*
 * Fetches the list of channels. The reply is parsed as a list of ChannelEntity. The call carries
 * no parameters besides its operation name.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.ChannelEntity;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description： 获取渠道列表
 */
public class ChannelListRequest extends RequestFactory {

    public static Request fetchChannels() {
        Map<String, Object> params = new HashMap<>();
        // The operation goes under the key op rather than op_path, the same as the member and
        // product list calls that also use requestByOpPath.
        params.put("op", "Channel.GetChannel");
        TypeToken<List<ChannelEntity>> typeToken = new TypeToken<List<ChannelEntity>>(){};
        GenericRequest<List<ChannelEntity>> request = new GenericRequest<>(typeToken);
        return request.requestByOpPath(params);
    }

    @Override
    public Request create(Object... params) {
        // Any arguments passed in are ignored.
        return fetchChannels();
    }

}
