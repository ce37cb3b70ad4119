/*
 * Builds a request that deletes one comment from a dub, identified by both the comment id and the
 * dub id; the reply is parsed as a plain Object.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.Map;

public class DeleteDubCommentRequest extends RequestFactory {

    @Override
    public Request create(Object... args) {
        // The order is comment id, then dub id. Both are Integers, so swapping them raises no cast
        // error and simply sends the wrong ids.
        return deleteDubComment((Integer) args[0],
                (Integer) args[1]);
    }

    public static Request deleteDubComment(int dub_comment_id, int dub_id) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("dub_comment_id", dub_comment_id);
        params.put("dub_id", dub_id);
        // Both ids are sent together with op_path; nothing here checks that the comment belongs to
        // the dub.
        params.put("op_path", "course.dub.deldubcommentbyid");

        TypeToken<Object> typeToken = new TypeToken<Object>() {
        };
        return new GenericRequest<Object>(typeToken).requestWithHostF(params);
    }
}
