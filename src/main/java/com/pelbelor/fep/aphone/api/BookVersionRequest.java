/*
 * Fetches version info for one grade and volume's book as a BookVersionEntity. On a successful
 * response, a listener attached to the Request stamps the requested bookType and exerciseType onto
 * that entity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.BookVersionEntity;

import java.util.HashMap;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;

/**
 * 类名: BookVersionRequest.java
 * 描述:s 获取课本版本信息
 */
public class BookVersionRequest extends RequestFactory {

    public static Request getBookVersion(final int gradeId, int volume, final int bookType, final int exerciseType) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("grade_id", gradeId);
        params.put("volume", volume);
        params.put("op_path", "resource.book.getbookversion");
        params.put("exercise_type", exerciseType);
        params.put("book_type", bookType);
        TypeToken<BookVersionEntity> type = new TypeToken<BookVersionEntity>() {};
        GenericRequest<BookVersionEntity> genericRequest = new GenericRequest<>(type);
        Request request = genericRequest.requestWithHostI(params);
        request.setOnResponseListener(new Request.OnResponseListener() {
            @Override
            public void onResponse(Response response) {
                // Unlike the catalog request, the stamp needs both isSuccess() and a non-null
                // entity; a failed response is left untouched.
                if (response.isSuccess()) {
                    BookVersionEntity bookVersionEntity = (BookVersionEntity)response.getData();
                    if (bookVersionEntity != null) {
                        // Example: asking with bookType 2 and exerciseType 1 yields an entity
                        // whose book_type is 2 and exercise_type is 1, whatever the parsed JSON
                        // held.
                        bookVersionEntity.book_type = bookType;
                        bookVersionEntity.exercise_type = exerciseType;
                    }
                }
            }
        });
        return request;
    }

    @Override
    public Request create(Object... args) {
        // args order: gradeId, volume, bookType, exerciseType, all Integers.
        return getBookVersion((int)args[0], (int)args[1],(int)args[2],(int)args[3]);
    }
}
