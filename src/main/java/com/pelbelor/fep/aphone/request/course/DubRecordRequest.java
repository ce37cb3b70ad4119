/*
 * Builds a request for one dub's record and parses the reply into a single UserDubEntity, returned
 * without post-processing.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.dubbing.UserDubEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.Map;

public class DubRecordRequest extends RequestFactory {

    @Override
    public Request create(Object... args) {
        return getDubRecord((Integer) args[0]);
    }

    /**
     * This is an instance method rather than static, so callers need a factory instance, which
     * create already runs on.
     */
    public Request getDubRecord(int dub_id) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("dub_id", dub_id);
        params.put("op_path", "course.dub.getdubrecordbydubid");

        TypeToken<UserDubEntity> entityType = new TypeToken<UserDubEntity>() {
        };
        return new GenericRequest<UserDubEntity>(entityType).requestWithHostF(params);
    }
}
