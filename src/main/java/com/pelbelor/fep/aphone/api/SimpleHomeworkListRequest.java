/*
 * Builds a paged homework list request filtered by finish status and on-time status, and parses
 * the reply as a List<HomeworkEntity>. The constants name the values of those two filters.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.HomeworkEntity;

import java.util.HashMap;
import java.util.List;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

/**
 * 类名: SimpleHomeworkListRequest.java
 * 描述：作业列表(以完成条件筛选)
 */
public class SimpleHomeworkListRequest extends RequestFactory {
    // 完成状态
    public static final int FINISH_STATUS_NOT_FINISHED = 0;
    public static final int FINISH_STATUS_FINISHED = 1;

    // 按时状态
    public static final int ON_TIME_STATUS_NONE = 0;
    /**
     * ON_TIME_STATUS_NONE shares the value 0 with FINISH_STATUS_NOT_FINISHED; the two sets go
     * under different keys.
     */
    public static final int ON_TIME_STATUS_ON_TIME = 1;
    public static final int ON_TIME_STATUS_LATE = 2;

    /**
     * Page size here is 20, unlike the 15 of the new and finished homework lists.
     */
    public static final int PAGE_SIZE = 20;

    public Request getSimpleHomeworkList(int finishStatus, int pageNo, int onTimeStatus) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("page_no", pageNo);  // 页编号
        params.put("finish_status", finishStatus);
        params.put("on_time_status", onTimeStatus);
        params.put("page_size", PAGE_SIZE);  // 页数量
        params.put("op_path", "exercise.shomework.getsimplehomeworklist");

        TypeToken<List<HomeworkEntity>> type = new TypeToken<List<HomeworkEntity>>() {};
        GenericRequest<List<HomeworkEntity>> genericRequest = new GenericRequest<>(type);

        return genericRequest.requestWithHostF(params);
    }

    @Override
    public Request create(Object... args) {
        // Argument order is finishStatus, pageNo, onTimeStatus. Example:
        // create(FINISH_STATUS_FINISHED, 1, ON_TIME_STATUS_LATE) asks for page 1 with
        // finish_status 1 and on_time_status 2.
        return getSimpleHomeworkList((int)args[0], (int)args[1], (int)args[2]);
    }
}
