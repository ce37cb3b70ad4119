/*
 * Builds a paged request for the dub records added by one user, with a fixed page size, and parses
 * the reply as a List<UserDubRecordEntity>.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.dubbing.UserDubRecordEntity;

import java.util.HashMap;
import java.util.List;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

/**
 * 描述：配音记录列表
 */
public class DubRecordListRequest extends RequestFactory {
    /**
     * Fixed page size sent with every call; pages differ only by page_no.
     */
    public final static int PAGE_SIZE = 20; //每页数

    public static Request getDubRecordList(long addUid, int pageNo) {

        HashMap<String, Object> params = new HashMap<>();
        params.put("add_uid", addUid);
        params.put("page_no", pageNo);
        params.put("page_size", PAGE_SIZE);
        params.put("op_path", "course.dub.getdubrecordList");

        TypeToken<List<UserDubRecordEntity>> type = new TypeToken<List<UserDubRecordEntity>>() {};
        GenericRequest<List<UserDubRecordEntity>> genericRequest = new GenericRequest<>(type);

        return genericRequest.requestWithHostF(params);

    }

    @Override
    public Request create(Object... args) {
        // args[0] must be a Long. An Integer there fails the cast to long, unlike the int casts
        // elsewhere.
        return getDubRecordList((long) args[0], (int)args[1]);
    }
}
