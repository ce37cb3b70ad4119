/*
 * Builds a paged request for the student's finished homework list, 15 items per page, and parses
 * the reply as a List<HomeworkEntity>; create takes only the page number.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.HomeworkEntity;

import java.util.HashMap;
import java.util.List;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

/**
 * 类名: FinishedHomeworkListRequest.java
 * 描述：作业列表(已完成)
 */
public class FinishedHomeworkListRequest extends RequestFactory{
    public static final int PAGE_SIZE = 15;

    public static Request getFinishedHomeworkList(int pageNo) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("page_no", pageNo);  // 页编号
        params.put("page_size", PAGE_SIZE);  // 页数量
        params.put("op_path", "exercise.shomework.getnewhomeworkfinishedlist");

        TypeToken<List<HomeworkEntity>> type = new TypeToken<List<HomeworkEntity>>() {};
        GenericRequest<List<HomeworkEntity>> genericRequest = new GenericRequest<>(type);

        // Goes through requestWithHostH, as the new homework list does, while the simple homework
        // list uses requestWithHostF.
        return genericRequest.requestWithHostH(params);

    }

    @Override
    public Request create(Object... args) {
        return getFinishedHomeworkList((int)args[0]);
    }
}
