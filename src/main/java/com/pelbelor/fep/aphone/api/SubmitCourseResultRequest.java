package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;

import java.util.HashMap;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

/**
 * Builds the request that submits a finished course module for a homework, taken from a
 * CourseResourceEntity. The catalog, module, homework, time and item type are copied over, the
 * score is fixed, and the reply is untyped.
 */
public class SubmitCourseResultRequest extends RequestFactory {

    public Request createRequest(CourseResourceEntity result) {
        HashMap<String,Object> params = new HashMap<>();
        params.put("course_catalog_id",result.catalog_id);
        params.put("course_module_id",result.module_id);
        // The entity's source field is what the server receives as the module type.
        params.put("course_module_type",result.source);
        params.put("homework_id",result.homework_id);
        // The score is always sent as 10000 and never taken from the entity.
        params.put("score",10000);
        params.put("spend_time",result.spend_time);
        params.put("homework_item_type",result.homework_item_type);

        params.put("op_path","exercise.shomework.submithomeworkcourseresult");

        TypeToken type = new TypeToken<Object>(){};
        return new GenericRequest(type).requestWithHostF(params);
    }

    @Override
    public Request create(Object... args) {
        return createRequest((CourseResourceEntity)args[0]);
    }
}
