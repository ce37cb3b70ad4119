/*
 * Builds one page of the feedback question list with type fixed at 1, filtered by source and paged
 * by number and size. Results parse into QInfoEntity objects, and a response listener passes any
 * non-null list to QuestionPaperHelper.cacheQuestionAudio. create forwards a positional argument
 * array to the static builder.
 */
package com.pelbelor.fep.aphone.exercise.request;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.api.GenericRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;

public class FeedbackQuestionListRequest extends RequestFactory {

    public static Request getFeedbackQuestionList(int source, int pageNo, int pageSize) {
        Map<String, Object> params = new HashMap<>();
        // FeedbackQuestionListBySourceRequest uses this same op_path with type 2, so the type
        // value alone separates the two lists.
        params.put("type", 1);
        params.put("page_no", pageNo);
        params.put("source", source);
        params.put("page_size", pageSize);
        params.put("op_path", "exercise.question.getfeedbackquestionlist");
        TypeToken<List<QInfoEntity>> typeToken = new TypeToken<List<QInfoEntity>>() {
        };
        Request request = new GenericRequest<List<QInfoEntity>>(typeToken)
                .requestWithHostH(params);
        // pass the loaded questions on to the helper once the response arrives
        request.setOnResponseListener(new Request.OnResponseListener() {
            @Override
            public void onResponse(Response response) {
                // The helper runs only when data is present.
                if (response.getData() != null) {
                    QuestionPaperHelper.cacheQuestionAudio((List<QInfoEntity>) response.getData());
                }
            }
        });
        return request;
    }

    @Override
    public Request create(Object... params) {
        // Order matters here: source, then pageNo, then pageSize, each a boxed Integer.
        return getFeedbackQuestionList((int) params[0], (int) params[1], (int) params[2]);
    }
}
