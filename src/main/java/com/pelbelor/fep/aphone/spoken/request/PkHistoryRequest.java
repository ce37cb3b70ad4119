/*
 * Fetches one page of PK history. create takes the page number as its first argument, and
 * getPkHistory sends it as page_no with op_path oral.spokenmanager.getpkhistory, decoding a
 * LessonPkRecordEntity.
 */
package com.pelbelor.fep.aphone.spoken.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.spoken.LessonPkRecordEntity;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class PkHistoryRequest extends RequestFactory {

    @Override
    public Request create(Object... params) {
        //int pageNo
        return getPkHistory((int)params[0]);
    }

    /**
     * pk历史记录列表
     */
    public static Request getPkHistory(int page) {
        Map<String, Object> params = new HashMap<>();
        params.put("page_no", page);
        // The page size is fixed at 20; callers choose only page_no, so every page asks for up to
        // 20 records.
        params.put("page_size", 20);
        params.put("op_path", "oral.spokenmanager.getpkhistory");
        TypeToken<LessonPkRecordEntity> type = new TypeToken<LessonPkRecordEntity>() {
        };
        return new GenericRequest(type).requestWithHostF(params);
    }
}
