/*
 * Fetches the current student's answers for one module of a homework. On success, each list
 * element is rebuilt by parsing that element's answer field as JSON into a fresh
 * QUserAnswerEntity. The rebuild runs in a listener attached to the Request and writes back into
 * the same list with set, so the list's size and order are kept.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;
import zhl.common.utils.JsonHp;

/**
 * 类名: HomeworkQuestionReportRequest.java
 * 描述: 作业结果HomeworkQuestionReportRequest
 */
public class HomeworkQuestionReportRequest extends RequestFactory {

    /**
     * 获取作业结果
     */
    public Request getHomeworkQuestionReport(int homeworkId, int moduleId, int itemType) {

        HashMap<String, Object> params = new HashMap<>();
        params.put("homework_id", homeworkId);
        params.put("module_id", moduleId);
        params.put("homework_item_type", itemType);
        params.put("student_id", OwnApplicationLike.getUserId());
        params.put("op_path", "exercise.homeworkreport.gethomeworkquesreport");
        TypeToken<List<QUserAnswerEntity>> type = new TypeToken<List<QUserAnswerEntity>>() {};
        GenericRequest<List<QUserAnswerEntity>> genericRequest = new GenericRequest<>(type);
        Request request = genericRequest.requestWithHostF(params);
        request.setOnResponseListener(new Request.OnResponseListener() {
            @Override
            public void onResponse(Response response) {
                if (response.isSuccess()) {
                    // 对answer里字段处理一遍
                    List<QUserAnswerEntity> quizList =  (List<QUserAnswerEntity>) response.getData();
                    // Index-based loop so each element can be replaced in place; set does not
                    // change the size.
                    for (int i = 0; i <  quizList.size(); i++) {
                        try {
                            QUserAnswerEntity questionReportEntity = quizList.get(i);
                            // Example: with three elements where the second's answer fails to
                            // parse, elements 0 and 2 are replaced, and element 1 keeps the object
                            // parsed from the reply.
                            quizList.set(i,JsonHp.fromJson2(questionReportEntity.answer.toString(),QUserAnswerEntity.class));
                        } catch (JSONException e) {
                            // A JSONException is only printed; the loop goes on to the next
                            // element.
                            e.printStackTrace();
                        }
                    }

                }
            }
        });


        return request;
    }

    @Override
    public Request create(Object... args) {
        return getHomeworkQuestionReport((int)args[0], (int)args[1],(int)args[2]);
    }
}
