/*
 * Builds a paged request for the new homework list, 15 per page, and parses the reply as a
 * List<HomeworkEntity>; create takes the page number from its first argument.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.HomeworkEntity;

import java.util.HashMap;
import java.util.List;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

/**
 * 类名: NewHomeworkListRequest.java
 * 描述：新点读作业列表
 */
public class NewHomeworkListRequest extends RequestFactory {

    /**
     * Same value as the finished list's page size but declared separately, so changing one leaves
     * the other as it is.
     */
    public static final int PAGE_SIZE = 15;  // 每页加载数


    public static Request getNewHomeworkList(int pageNo) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("page_no", pageNo);
        params.put("page_size", PAGE_SIZE);
        params.put("op_path", "exercise.shomework.getnewhomeworklist");  // 新点读作业列表

        TypeToken<List<HomeworkEntity>> type = new TypeToken<List<HomeworkEntity>>() {};
        GenericRequest<List<HomeworkEntity>> genericRequest = new GenericRequest<>(type);

        return genericRequest.requestWithHostH(params);

    }

    @Override
    public Request create(Object... args) {
        return getNewHomeworkList((int)args[0]);
    }
}
