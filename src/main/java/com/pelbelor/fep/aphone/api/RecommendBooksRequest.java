/*
 * Fetches recommended books based on a book, a category, a scene number and a score. The reply is
 * parsed as a list of QuizRecommendationEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.abctime.QuizRecommendationEntity;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description：推荐书本
 */
public class RecommendBooksRequest extends RequestFactory {

    public Request fetchRecommendBooks(int bookId, int categoryId, int num, int score) {
        Map<String, Object> params = new HashMap<>();
        params.put("book_id", bookId);
        // The keys differ from the parameter names: categoryId goes out as cat_id and num as
        // scene_id.
        params.put("cat_id", categoryId);
        params.put("scene_id", num);
        params.put("score", score);
        params.put("op_path", "abctime.book.getrecommendbook");
        TypeToken<List<QuizRecommendationEntity>> typeToken = new TypeToken<List<QuizRecommendationEntity>>(){};
        GenericRequest<List<QuizRecommendationEntity>> request = new GenericRequest<>(typeToken);
        return request.requestWithHostF(params);
    }

    @Override
    public Request create(Object... params) {

        // The order is book, category, num, score, all boxed Integers. Swapping num and score
        // sends each under the other's key with no error.
        int bookId = (int) params[0];
        int categoryId = (int) params[1];
        int num = (int) params[2];
        int score = (int) params[3];
        return fetchRecommendBooks(bookId,categoryId,num,score);
    }

}
