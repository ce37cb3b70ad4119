/*
 * Builds the server call for a homework's sentence dubbing scores. fetchAbcSentenceReport fills a
 * parameter map with the book, homework, item type and the logged-in user's id. It then sends the
 * map through a GenericRequest that parses the reply as ABCTimeReadResultEntity. create unpacks
 * three positional Integer arguments and delegates.
 */
package com.pelbelor.fep.aphone.api;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeReadResultEntity;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * Description：作业-获取句子配音成绩
 */
public class AbcSentenceReportRequest2 extends RequestFactory {


    public Request fetchAbcSentenceReport(int book_id, int homework_id, int homework_item_type) {

        Map<String, Object> params = new HashMap<>();
        params.put("book_id", book_id);
        params.put("homework_id", homework_id);
        params.put("homework_item_type", homework_item_type);
        params.put("student_id", OwnApplicationLike.getUserId());
        // Where the quiz report request sends scope_type, this one sends a fixed type of 1.
        params.put("type", 1);
        params.put("op_path", "exercise.homeworkreport.gethomeworkabcsentencereport");
        GenericRequest<ABCTimeReadResultEntity> request = new GenericRequest<>(ABCTimeReadResultEntity.class);
        return request.requestWithHostF(params);
    }

    @Override
    public Request create(Object... params) {

        // The order is book, homework, item type, each a boxed Integer. A null or missing argument
        // fails with NullPointerException or ArrayIndexOutOfBoundsException before any request is
        // built.
        int book_id = (int) params[0];
        int homework_id = (int) params[1];
        int homework_item_type = (int) params[2];

        return fetchAbcSentenceReport(book_id,homework_id,homework_item_type);
    }

}
