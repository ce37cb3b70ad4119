/*
 * Fetches the result of one PK from the history list. create reads an Integer pk id and a String
 * sign, and getPkOralTestData sends them with op_path oral.spokenmanager.getpkoraltestdata,
 * decoding a LessonPKResultEntity.
 */
package com.pelbelor.fep.aphone.spoken.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.spoken.LessonPKResultEntity;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class PkResultRequest extends RequestFactory {

    @Override
    public Request create(Object... params) {
        //int pkId,String sign
        return PkResultRequest.getPkOralTestData((int) params[0], (String) params[1]);
    }

    /**
     * pk历史记录 查看结果
     */
    public static Request getPkOralTestData(int pk_id, String sign) {
        Map<String, Object> params = new HashMap<>();
        params.put("pk_id", pk_id);
        params.put("sign", sign);
        params.put("op_path", "oral.spokenmanager.getpkoraltestdata");
        TypeToken<LessonPKResultEntity> type = new TypeToken<LessonPKResultEntity>() {
        };
        return new GenericRequest(type).requestWithHostF(params);
    }
}
