/*
 * Builds a request for the shareable record of one dub, sending the dub id with a client_sign
 * string, and parses the reply as a String.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.Map;

public class ShareDubRecordRequest extends RequestFactory {

    @Override
    public Request create(Object... args) {
        // Takes an Integer dub id, then a String sign; client_sign is put into the map exactly as
        // given.
        return getShareDubRecord((Integer) args[0],
                (String) args[1]);
    }

    /**
     * This is an instance method rather than static, so callers need a factory instance.
     */
    public Request getShareDubRecord(int dub_id, String client_sign) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("dub_id", dub_id);
        params.put("client_sign", client_sign);
        params.put("op_path", "course.dub.getsharedubrecord");

        TypeToken<String> entityType = new TypeToken<String>() {
        };
        return new GenericRequest<String>(entityType).requestWithHostF(params);
    }
}
