/*
 * Fetches the list of publishers. The reply is parsed as a list of PublishEntity. The request
 * takes no inputs.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.PublishEntity;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description：获取出版社列表
 */
public class PublishListRequest extends RequestFactory {

    public static Request fetchPublishList() {
        Map<String, Object> map = new HashMap<>();
        // The only parameter is the operation path, so every call builds the same request.
        map.put("op_path","resource.book.getpublishlist");
        TypeToken<List<PublishEntity>> typeToken = new TypeToken<List<PublishEntity>>(){};
        GenericRequest<List<PublishEntity>> request = new GenericRequest<>(typeToken);
        return request.requestWithHostI(map);
    }

    @Override
    public Request create(Object... params) {
        // Any arguments are ignored.
        return fetchPublishList();
    }

}
