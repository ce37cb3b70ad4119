/*
 * Fetches the student's user info as a UserEntity. A listener attached before returning copies
 * memberInfo and abcMemberInfo from the cached user info onto the fetched entity. Each copy needs
 * both a non-null reply and cached user info; if either is missing, the entity is left as
 * received.
 */
package com.pelbelor.fep.aphone.api;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.UserEntity;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;

public class StudentInfoRequest extends RequestFactory {


    public static Request getStudentInfo() {
        Map<String, Object> queries = new HashMap<String, Object>();
        queries.put("op_path", "information.userinfo.getstudentinfo");
        // UserEntity is not generic, so a plain Class is enough here in place of a TypeToken.
        Request request = new GenericRequest<UserEntity>(UserEntity.class).request(queries);
        request.setOnResponseListener(new Request.OnResponseListener() {

            @Override
            public void onResponse(Response response) {
                // Each copy checks both sides on its own, so a missing cache or empty reply skips
                // it without throwing.
                if (response.getData() != null && OwnApplicationLike.getUserInfo() != null)
                    ((UserEntity) response.getData()).memberInfo = OwnApplicationLike.getUserInfo().memberInfo;
                if (response.getData() != null && OwnApplicationLike.getUserInfo() != null)
                    ((UserEntity) response.getData()).abcMemberInfo = OwnApplicationLike.getUserInfo().abcMemberInfo;
            }
        });
        return request;
    }

    @Override
    public Request create(Object... params) {
        return getStudentInfo();
    }

}
