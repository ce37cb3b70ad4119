/*
 * Submits a homework question-set result, taking module and timing fields from the wrapped entity
 * and the answers from the result itself. A response listener then swaps the parsed reply for the
 * item type, so the caller learns which kind of item was finished.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.HomeworkCommonResultEntity;

import java.util.HashMap;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

public class SubmitHomeworkQuestionRequest extends RequestFactory {

    public Request createRequest(HomeworkCommonResultEntity result) {
        HashMap<String,Object> params = new HashMap<>();

        // Module fields come from result.entity, and the answer lists and item type come from
        // result itself.
        params.put("catalog_id",result.entity.catalog_id);
        params.put("module_id",result.entity.module_id);
        params.put("module_type",result.entity.source);
        params.put("homework_id",result.entity.homework_id);
        params.put("spend_time",result.entity.spend_time);
        params.put("total_score",result.entity.score);
        // if_right, question_guids and remark are passed in whatever form the result holds them,
        // so their order must already match one another.
        params.put("if_right",result.if_right);
        params.put("question_guids",result.question_guids);
        params.put("remark",result.remark);
        params.put("homework_item_type",result.homeworkItemType);

        params.put("op_path","exercise.shomework.submithomeworkquesresult");

        TypeToken type = new TypeToken<Object>(){};
        Request request = new GenericRequest(type).requestWithHostF(params);
        // On success the listener replaces the reply data with the submitted homework item type. A
        // success callback then reads an Integer and not the untyped server body.
        request.setOnResponseListener(new Request.OnResponseListener() {
            @Override
            public void onResponse(Response response) {
                if(response.isSuccess()) {
                    // Uses the result captured when the request was built, not anything from the
                    // response.
                    response.setData(Integer.valueOf(result.homeworkItemType));
                }
            }
        });
        return request;
    }

    @Override
    public Request create(Object... args) {
        return createRequest((HomeworkCommonResultEntity)args[0]);
    }
}
