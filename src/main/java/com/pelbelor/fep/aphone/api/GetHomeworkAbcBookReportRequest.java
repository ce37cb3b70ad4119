/*
 * Fetches the signed-in student's report for an abctime book within a homework. The book, homework
 * and item type come from the caller, while the student id is the current user. The map goes
 * through requestWithHostF and the reply is parsed as a list of ScoreResultEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.List;

public class GetHomeworkAbcBookReportRequest extends RequestFactory {

    public Request getHomeworkAbcBookReport(int bookId, int homeworkId, int homeworkItemType) {
        HashMap<String, Object> map= new HashMap<>();
        map.put("book_id", bookId);
        map.put("homework_id", homeworkId);
        map.put("homework_item_type", homeworkItemType);
        // student_id is read from OwnApplicationLike rather than taken as an argument. This
        // factory can therefore only ask for the current user's report.
        map.put("student_id", OwnApplicationLike.getUserId());
        map.put("op_path", "exercise.homeworkreport.gethomeworkabcbookreport");

        TypeToken<List<ScoreResultEntity>> type = new TypeToken<List<ScoreResultEntity>>(){};
        GenericRequest<List<ScoreResultEntity>> request = new GenericRequest<>(type);
        return request.requestWithHostF(map);
    }

    @Override
    public Request create(Object... objects) {
        // Expects three boxed Integers, in the order book id, homework id, homework item type.
        return getHomeworkAbcBookReport((int) objects[0], (int) objects[1], (int) objects[2]);
    }
}
