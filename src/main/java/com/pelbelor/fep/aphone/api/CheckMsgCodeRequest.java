/*
 * Checks an SMS verification code with the server. checkMsgCode puts the new phone, old phone,
 * code and type into a map with the op_path, sends it through request and parses the reply as
 * MessageValidateEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.pelbelor.fep.aphone.entity.MessageValidateEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

public class CheckMsgCodeRequest extends RequestFactory {
    public static Request checkMsgCode(String phone, String oldPhone, String code, int type) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("phone", phone);
        map.put("old_phone", oldPhone);
        map.put("code", code);
        map.put("type", type);
        map.put("op_path", "message.security.checkmsgcode");

        // A plain Class works here instead of a TypeToken because the reply type has no generic
        // parameters to keep.
        GenericRequest<MessageValidateEntity> request = new GenericRequest<>(MessageValidateEntity.class);
        return request.request(map);
    }

    @Override
    public Request create(Object... objects) {
        // The expected order is phone, old phone, code, type. The fourth entry must be a boxed
        // Integer, or the unboxing cast throws.
        return checkMsgCode((String) objects[0], (String) objects[1], (String) objects[2], (int) objects[3]);
    }
}
