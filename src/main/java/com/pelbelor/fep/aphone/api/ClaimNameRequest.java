/*
 * Builds the class-management request that submits a false-claim report. It takes the caller's
 * request text and a student id, adds the current user's class id from application state, and
 * parses the reply as a plain Object.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;

import java.util.HashMap;

import zhl.common.request.Request;

/**
 * ClassName: ClaimNameRequest <br/>
 *
 */
public class ClaimNameRequest extends zhl.common.request.RequestFactory {

    /**
     * submitFalselyClaimName:(班级相关的假冒认领提交接口). <br/>
     */
    public Request submitFalselyClaimName(String request_info, long sid) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("request_info", request_info);
        params.put("sid", sid);
        // The class id is read from OwnApplicationLike.getUserInfo() at call time, so user info
        // must already be set; if getUserInfo() returns null, this line throws
        // NullPointerException.
        params.put("class_id", OwnApplicationLike.getUserInfo().class_id);
        params.put("op_path", "group.classmanage.submitfalselyclaimname");
        TypeToken<Object> typeToken = new TypeToken<Object>() {
        };
        return new GenericRequest<>(typeToken).requestWithHostF(params);
    }

    @Override
    public Request create(Object... params) {
        // Casting an Object with (long) unboxes only a Long, so params[1] must be given as 5L, not
        // 5; an Integer throws ClassCastException.
        return submitFalselyClaimName((String) params[0], (long) params[1]);
    }


}
