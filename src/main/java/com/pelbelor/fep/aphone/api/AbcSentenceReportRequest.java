/*
 * Builds the request for a student's sentence report on one homework. getAbcSentenceReport puts
 * the op_path, the three ids and the current user's id into a parameter map, then hands the map to
 * a GenericRequest typed for AbcHomeworkResultEntity. create is the positional entry point and
 * unpacks four int arguments in the same order.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.abctime.AbcHomeworkResultEntity;

import java.util.HashMap;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

/**
 * 类名: AbcSentenceReportRequest.java
 * 描述: 获取作业作答报告
 */
public class AbcSentenceReportRequest extends RequestFactory {

    public final static int TYPE_ONE = 1;
    public final static int TYPE_TWO = 2;


    /**
     * 获取作业诊断报告
     */
    public Request getAbcSentenceReport(int bookId, int homeworkId, int homeworkItemType, int quizSourceStatus) {

        HashMap<String, Object> params = new HashMap<>();
        params.put("op_path", "exercise.homeworkreport.gethomeworkabcsentencereport");
        // quizSourceStatus is sent under the key "type", not under its own name.
        params.put("type", quizSourceStatus);
        params.put("homework_id", homeworkId);
        params.put("book_id", bookId);
        // The student is always the logged-in user; no student id is passed in.
        params.put("student_id", OwnApplicationLike.getUserId());
        params.put("homework_item_type", homeworkItemType);

        TypeToken<AbcHomeworkResultEntity> type = new TypeToken<AbcHomeworkResultEntity>() {};
        GenericRequest<AbcHomeworkResultEntity> genericRequest = new GenericRequest<>(type);
        return genericRequest.requestWithHostF(params);
    }

    @Override
    public Request create(Object... args) {
        // args must hold four non-null Integers in the order bookId, homeworkId, homeworkItemType,
        // quizSourceStatus, or the cast fails.
        return getAbcSentenceReport((int)args[0], (int)args[1],(int)args[2], (int)args[3]);
    }
}
