/*
 * Builds a request for one page of comments on a dub, parsed as a list of DubCommentEntity, with
 * the page size fixed at 20.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.dubbing.DubCommentEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DubCommentsRequest extends RequestFactory {

    @Override
    public Request create(Object... args) {
        // Takes the dub id, then the page number, both as Integers that are unboxed to int.
        return getDubComments((Integer) args[0],
                (Integer) args[1]);
    }

    public static Request getDubComments(int dub_id, int page_no) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("dub_id", dub_id);
        // page_no is passed through unchanged and only the page size is fixed, so to load further
        // comments the caller changes page_no and builds a new request.
        params.put("page_no", page_no);
        params.put("page_size", 20);
        params.put("op_path", "course.dub.getdubcomments");

        TypeToken<List<DubCommentEntity>> entityType = new TypeToken<List<DubCommentEntity>>() {
        };
        return new GenericRequest<List<DubCommentEntity>>(entityType).requestWithHostF(params);
    }
}
