/*
 * Builds the request that fetches the question list for one activity and parses the reply as a
 * list of QInfoEntity. Apart from activity_id, every parameter is read from
 * OwnApplicationLike.getUserInfo() at the moment the request is built. A response listener passes
 * any non-null parsed list to QuestionPaperHelper, which caches the question audio.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 活动习题
 */
public class ActivityQuestionListRequest extends RequestFactory {

    @Override
    public Request create(Object... args) {
        // The first argument must be an Integer, and it is unboxed to int, so a null there throws
        // a NullPointerException before any request is built.
        return getActivityQuestionList((Integer) args[0]);
    }

    public static Request getActivityQuestionList(int activity_id) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("grade_id", OwnApplicationLike.getUserInfo().grade_id);
        params.put("activity_id", activity_id);
        params.put("book_type", OwnApplicationLike.getUserInfo().book_type);

        params.put("excise_type", OwnApplicationLike.getUserInfo().exercise_type);
        params.put("grade_id", OwnApplicationLike.getUserInfo().grade_id);
        params.put("volume", OwnApplicationLike.getUserInfo().volume);
        // op_path picks the server operation, and the keys above are sent under exactly these
        // names, so renaming a key changes what the server receives.
        params.put("op_path", "activity.activityquestion.getactivityquestionlistbytype");
        
        TypeToken<List<QInfoEntity>> typeToken = new TypeToken<List<QInfoEntity>>() {
        };
        // This goes through requestWithHostH, as SubmitActivityQuestionRequest does, while most
        // other builders in this package use requestWithHostF.
        Request request = new GenericRequest<List<QInfoEntity>>(typeToken).requestWithHostH(params);
        request.setOnResponseListener(new Request.OnResponseListener() {
            @Override
            public void onResponse(Response response) {
                // The cast is guarded only by a null check, and isSuccess is not consulted here,
                // so any non-null data is treated as a List<QInfoEntity>.
                if(response.getData()!=null){
                    QuestionPaperHelper.cacheQuestionAudio((List<QInfoEntity>) response.getData());
                }
            }
        });
        
        return request;
    }
}
