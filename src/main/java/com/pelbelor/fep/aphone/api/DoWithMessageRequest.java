/*
 * Sends a decision on a class-management message. doWithMessage adds the caller's message id and
 * result to a fixed id_type and subject_id, then sends the map through requestWithHostF without a
 * typed payload.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

public class DoWithMessageRequest extends RequestFactory {
    /**
     * 处理消息
     *
     * @param message_id 消息 id
     * @param result     处理结果
     * @return Request
     */
    public static Request doWithMessage(int message_id, int result) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("message_id", message_id);
        map.put("result", result);
        // id_type 1 and subject_id 2 are hard-coded, so every call sends the same pair whoever the
        // caller is. RemoveStudentRequest sends the same two values.
        map.put("id_type", 1);
        map.put("subject_id", 2);
        map.put("op_path", "group.classmanage.dowithmessage");
        TypeToken<Object> type = new TypeToken<Object>() {
        };

        GenericRequest<Object> request = new GenericRequest<>(type);
        return request.requestWithHostF(map);
    }

    @Override
    public Request create(Object... objects) {
        // Expects two boxed Integers, message id first and then result.
        return doWithMessage((int) objects[0], (int) objects[1]);
    }
}
