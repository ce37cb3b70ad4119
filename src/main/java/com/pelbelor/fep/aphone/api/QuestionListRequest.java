/*
 * Fetches questions for given material and source ids and starts caching their audio as soon as
 * the reply arrives. The reply is parsed as a list of QInfoEntity. A response listener passes that
 * list to QuestionPaperHelper.cacheQuestionAudio.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description：根据教材和课程id获取题目列表
 */
public class QuestionListRequest extends RequestFactory {

    /**
     * 获取教材题目列表
     */
    public static Request fetchQuestionList(List<Integer> material_id, List<Integer> source_id) {

        Map<String, Object> params = new HashMap<>();
        // Both lists are put into the map as list objects; source_type is fixed at 1.
        params.put("material_ids", material_id);
        params.put("source_ids", source_id);
        params.put("source_type", 1);
        params.put("op_path","course.inner.getquestionlistbymid");
        TypeToken<List<QInfoEntity>> typeToken = new TypeToken<List<QInfoEntity>>(){};
        GenericRequest<List<QInfoEntity>> request = new GenericRequest<>(typeToken);
        Request request1 = request.requestWithHostH(params);
        request1.setOnResponseListener(new Request.OnResponseListener() {
            @Override
            public void onResponse(Response response) {
                // This checks only that data is present, not isSuccess. Any response that carries
                // a list triggers audio caching.
                if (response.getData()!=null) {
                    QuestionPaperHelper.cacheQuestionAudio((List<QInfoEntity>) response.getData());
                }
            }
        });
        return request1;
    }

    @Override
    public Request create(Object... params) {

        // The casts are unchecked. Because of erasure, a List holding non-Integer elements passes
        // here and only fails where an element is read as Integer.
        List<Integer> material_id = (List<Integer>) params[0];
        List<Integer> source_id = (List<Integer>) params[1];

        return fetchQuestionList(material_id,source_id);
    }


}
