/*
 * Fetches share configuration entries of a given type as SocializeShareEntity items. For type 3
 * only, it rewrites each returned share_url to carry the current user's class number. The rewrite
 * runs in a response listener attached before the request is returned, so it edits the entity
 * objects held in the reply and reads cached user info at response time.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.Response;
import zhl.common.share.SocializeShareEntity;
import zhl.common.request.RequestFactory;

public class ShareConfigRequest extends RequestFactory {

    public static Request getShareConfig(final int type) {
        Map<String, Object> queries = new HashMap<String, Object>();
        queries.put("op_path", "config.common.getshareconfig");
        queries.put("type", type);
        TypeToken<List<SocializeShareEntity>> type2 = new TypeToken<List<SocializeShareEntity>>() {
        };
        Request request = new GenericRequest<List<SocializeShareEntity>>(type2).requestWithHostD(queries);
        // Attached here so every request built by this method carries the type 3 rewrite without
        // help from the caller.
        request.setOnResponseListener(new Request.OnResponseListener() {

            @Override
            public void onResponse(Response response) {
                // Failed responses are left untouched.
                if (response.isSuccess()) {
                    // type is final so the anonymous listener can capture it; any other type
                    // leaves the list as received.
                    if (type == 3) {
                        List<SocializeShareEntity> mDatas = (List<SocializeShareEntity>) response.getData();
                        for (int i = 0; i < mDatas.size(); i++) {
                            SocializeShareEntity en = mDatas.get(i);
                            // Appends a query string: a share_url of "u" with class_no 12 becomes
                            // "u?class_no=12". If getUserInfo() returns null here, this throws.
                            en.share_url = en.share_url + "?class_no=" + OwnApplicationLike.getUserInfo().class_no;
                        }
                    }
                }
            }
        });
        return request;
    }

    @Override
    public Request create(Object... params) {
        return getShareConfig((Integer) params[0]);
    }
}
