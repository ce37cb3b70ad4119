/*
 * Fetches the result of one listening and speaking test record. create reads an Integer record id
 * and a String as its first two arguments. getOralTestData sends them as record_id and sign with
 * op_path oral.spokenmanager.getoraltestdata and decodes a LessonPKResultEntity.
 */
package com.pelbelor.fep.aphone.spoken.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.spoken.LessonPKResultEntity;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class OralTestResultRequest extends RequestFactory {

    @Override
    public Request create(Object... params) {
        int recordId = (int) params[0];
        // The second argument, held here as shareId, is the value that travels as sign.
        String shareId = (String) params[1];
        //int recordId,String sign
        return OralTestResultRequest.getOralTestData(recordId, shareId);
    }

    /**
     * 听说测试列表 点击条目 查看结果
     */
    public static Request getOralTestData(int record_id, String sign) {
        Map<String, Object> params = new HashMap<>();
        params.put("record_id", record_id);
        params.put("sign", sign);
        params.put("op_path", "oral.spokenmanager.getoraltestdata");
        TypeToken<LessonPKResultEntity> type2 = new TypeToken<LessonPKResultEntity>() {
        };
        return new GenericRequest(type2).requestWithHostF(params);
    }
}
