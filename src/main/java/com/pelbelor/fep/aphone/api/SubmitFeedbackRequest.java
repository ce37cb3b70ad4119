/*
 * Submits user feedback. The caller's guid, feedback type and remark text are sent with the
 * op_path through requestWithHostI, and the reply is left untyped as Object.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

/**
 * 反馈内容到后台
 */

public class SubmitFeedbackRequest extends RequestFactory {
    /**
     * 反馈内容到后台
     *
     * @param guid     全局唯一id
     * @param type     反馈类型
     * @param remark   反馈
     */
    public static Request submitQuestionFeedback(String guid,int type,String remark) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("guid", guid);
        map.put("type", type);
        map.put("remark", remark);
        map.put("op_path", "resource.app.submitquestionfeedback");
        // The token variable is named type2 because the int parameter already takes the name type.
        TypeToken<Object> type2 = new TypeToken<Object>(){};
        GenericRequest<Object> request = new GenericRequest<>(type2);
        return request.requestWithHostI(map);
    }

    @Override
    public Request create(Object... objects) {
        // The order is guid, type, remark. The middle entry must be a boxed Integer, or the
        // unboxing cast throws ClassCastException.
        return submitQuestionFeedback((String) objects[0], (int) objects[1], (String) objects[2]);
    }
}
