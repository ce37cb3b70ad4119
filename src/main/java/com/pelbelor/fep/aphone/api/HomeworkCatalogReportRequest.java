/*
 * Builds the request for the per-resource report of one catalog within a homework, for the current
 * student. The reply is parsed as a List<CourseResourceEntity>.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;

import java.util.HashMap;
import java.util.List;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

/**
 * Stateless; each call builds a new parameter map and Request.
 */
public class HomeworkCatalogReportRequest extends RequestFactory {

    /**
     * 获取课程包资源练习列表
     */
    public Request getHomeworkCatalogReport(int homeworkId, int catalogId, int itemType) {

        HashMap<String, Object> params = new HashMap<>();
        params.put("catalog_id", catalogId);
        params.put("homework_id", homeworkId);
        params.put("homework_item_type", itemType);
        // The student is always the logged-in user; no student id is passed in.
        params.put("student_id", OwnApplicationLike.getUserId());
        params.put("op_path", "exercise.homeworkreport.gethomeworkcatalogreport");
        TypeToken<List<CourseResourceEntity>> type = new TypeToken<List<CourseResourceEntity>>() {};
        GenericRequest<List<CourseResourceEntity>> genericRequest = new GenericRequest<>(type);
        return genericRequest.requestWithHostF(params);
    }

    @Override
    public Request create(Object... args) {
        // Positional order is homeworkId, catalogId, itemType, which differs from the order in
        // which the keys are put.
        return getHomeworkCatalogReport((int) args[0], (int) args[1], (int) args[2]);
    }
}
