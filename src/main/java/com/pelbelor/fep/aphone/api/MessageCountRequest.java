/*
 * Builds the request for the student's message counts within the class, which takes no arguments,
 * and parses the reply as StudentMessageCountEntity. Only op_path goes into the map, and create
 * ignores its arguments.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.mclass.StudentMessageCountEntity;

import java.util.HashMap;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

/**
 * 描述：获取消息的请求
 */
public class MessageCountRequest  extends RequestFactory{

    /**
     * 获取学生在班级内的消息统计
     */
    public static Request getMessageCount(){

        HashMap<String,Object> params = new HashMap<>();

        params.put("op_path", "group.classmanage.getmessagecount");

        // 请求数据设置
        TypeToken<StudentMessageCountEntity> type = new TypeToken<StudentMessageCountEntity>(){};
        GenericRequest<StudentMessageCountEntity> genericRequest = new GenericRequest<>(type);
        // No user or class id is added to the map.
        return genericRequest.requestWithHostF(params);
    }

    @Override
    public Request create(Object... args) {
        return getMessageCount();
    }
}
