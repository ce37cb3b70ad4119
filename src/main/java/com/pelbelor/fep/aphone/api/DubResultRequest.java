/*
 * Builds the request that submits a dub result. It sends the same catalog, module, homework,
 * score, time and item-type fields from a CourseResourceEntity plus the dub id as
 * CourseDubHomeworkRequest, but has no course_module_type and uses a different op_path.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;

import java.util.HashMap;

import zhl.common.request.Request;

public class DubResultRequest extends zhl.common.request.RequestFactory {
    @Override
    public Request create(Object... params) {
        // params[1] must be a boxed Integer; a Long or a null throws on the (int) cast.
        return submitDubResult((CourseResourceEntity) params[0], (int) params[1]);
    }

    public Request submitDubResult(CourseResourceEntity resource, int dub_id) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("course_catalog_id", resource.catalog_id);
        params.put("course_module_id", resource.module_id);
        params.put("dub_id", dub_id);
        params.put("homework_item_type", resource.homework_item_type);
        params.put("homework_id", resource.homework_id);
        params.put("score", resource.score);
        params.put("spend_time", resource.spend_time);
        // Resolves to the base URL plus "/exercise/shomework/submithomeworkdubresult".
        params.put("op_path", "exercise.shomework.submithomeworkdubresult");
        TypeToken<Object> typeToken = new TypeToken<Object>() {
        };
        return new GenericRequest<>(typeToken).requestWithHostF(params);
    }
}
