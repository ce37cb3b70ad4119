/*
 * Fetches the resources of one catalog as a bare list of CourseResourceEntity and registers a
 * listener that edits those parsed entities in place. Every entry gets the caller's course type,
 * and any entry whose catalog id is zero gets the requested catalog id. The arguments are final
 * because the anonymous listener captures them.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatalogResourcesRequest extends RequestFactory {

    @Override
    public Request create(Object... args) {
        return getCatalogResources((Integer) args[0], (Integer) args[1]);
    }

    public static Request getCatalogResources(final int catalogId, final int course_type) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("catalog_id", catalogId);
        // Only catalog_id is sent; course_type exists purely so the listener can stamp it locally.
        params.put("op_path", "course.inner.getcatalogresources");
        TypeToken<List<CourseResourceEntity>> entityType = new TypeToken<List<CourseResourceEntity>>() {
        };
        Request request = new GenericRequest<List<CourseResourceEntity>>(entityType).requestWithHostF(params);
        request.setOnResponseListener(new Request.OnResponseListener() {
            @Override
            public void onResponse(Response response) {
                if (response.isSuccess()) {
                    // This is an unchecked cast to the list type named by the TypeToken above; a
                    // null or empty list skips the loop.
                    List<CourseResourceEntity> dataResources = (List<CourseResourceEntity>) response.getData();
                    if (dataResources != null && dataResources.size() > 0) {
                        for (int i = 0; i < dataResources.size(); i++) {
                            // 保存课型
                            dataResources.get(i).course_type = course_type;
                            // 保存课节
                            if (dataResources.get(i).catalog_id == 0) {
                                // Example: for catalogId 30, an entry parsed with catalog_id 0
                                // becomes 30, while one with 31 keeps 31. Every entry's
                                // course_type is replaced regardless.
                                dataResources.get(i).catalog_id = catalogId;
                            }
                        }
                    }
                }
            }
        });
        return request;
    }
}
