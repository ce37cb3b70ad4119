/*
 * Fetches the book catalog for a grade and volume as a list of ContentEntity. It then tags every
 * returned chapter with the book type and exercise type that were asked for. The tagging runs in a
 * response listener attached to the built Request and writes into whatever list response.getData()
 * returns.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.ContentEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;

/**
 * 类名: BookCatalogRequest.java
 * 描述:s 获取教材目录
 */
public class BookCatalogRequest extends RequestFactory {

    /**
     * bookType and exerciseType are final so the anonymous listener can capture them.
     */
    public static Request getBookCatalog(int gradeId, int volume, final int bookType, final int exerciseType) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("grade_id", gradeId);
        params.put("volume", volume);
        params.put("op_path", "resource.book.getbookcatalog"); // 目录
        params.put("exercise_type", exerciseType);
        params.put("book_type", bookType);
        TypeToken<List<ContentEntity>> type = new TypeToken<List<ContentEntity>>() {};
        GenericRequest<List<ContentEntity>> genericRequest = new GenericRequest<>(type);
        Request request = genericRequest.requestWithHostI(params);
        request.setOnResponseListener(new Request.OnResponseListener() {
            @Override
            public void onResponse(Response response) {
                // 给每个章节记下课本类型和练习类型
                if (response.getData() != null) {
                    // Only a null-data check guards this cast, not isSuccess(); an empty list
                    // leaves nothing to tag.
                    List<ContentEntity> contentEntityList = (List<ContentEntity>) response.getData();
                    Iterator<ContentEntity> iterator = contentEntityList.iterator();
                    // Example: with bookType 1 and exerciseType 3, a reply of three chapters
                    // leaves all three with book_type 1 and exercise_type 3, replacing any values
                    // parsed from the reply.
                    for ( ; iterator.hasNext(); ) {
                        ContentEntity contentEntity = iterator.next();
                        contentEntity.book_type = bookType;
                        contentEntity.exercise_type = exerciseType;
                    }
                }
            }
        });
        return request;
    }

    @Override
    public Request create(Object... args) {
        // Argument order is gradeId, volume, bookType, exerciseType.
        return getBookCatalog((int)args[0], (int)args[1],(int)args[2],(int)args[3]);
    }
}
