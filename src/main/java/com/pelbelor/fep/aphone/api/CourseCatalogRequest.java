/*
 * Builds the request for one course catalog's details by catalog_id and parses the reply as
 * CourseCatalogEntity; create unpacks the id from its first argument.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;

import java.util.HashMap;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

/**
 * 类名: CourseCatalogRequest.java
 * 描述: 课程包明细 请求
 */
public class CourseCatalogRequest extends RequestFactory {

    public Request getCatalogInfo(int catalog_id) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("catalog_id", catalog_id);
        params.put("op_path", "course.inner.getcataloginfobyid");
        TypeToken<CourseCatalogEntity> type = new TypeToken<CourseCatalogEntity>() {};
        GenericRequest<CourseCatalogEntity> genericRequest = new GenericRequest<>(type);
        return genericRequest.requestWithHostF(params);
    }

    @Override
    public Request create(Object... args) {
        // args[0] must be a non-null Integer; the cast unboxes it to int.
        return getCatalogInfo((int) args[0]);
    }
}
