/*
 * Fetches the page information of a book chosen by grade, volume, book type and exercise type. The
 * reply is parsed as a list of BookPageEntity. A response listener then copies the requested book
 * and exercise type onto every returned entity, so pages carry those values even though they are
 * only request parameters.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description：获取书本页码
 */
public class BookPageInfoRequest extends RequestFactory {

    /**
     * The parameters are final because the anonymous listener captures bookType and exerciseType.
     */
    public static Request fetchBookPages(final int gradeId, final int volume, final int bookType,final int exerciseType) {

        Map<String, Object> map = new HashMap<>();
        map.put("grade_id", gradeId);
        map.put("volume", volume);
        map.put("op_path","resource.book.getpageinfo");
        map.put("exercise_type",exerciseType);
        map.put("book_type",bookType);
        TypeToken<List<BookPageEntity>> typeToken = new TypeToken<List<BookPageEntity>>(){};
        GenericRequest<List<BookPageEntity>> request = new GenericRequest<>(typeToken);
        Request request1 = request.requestWithHostI(map);

        // Tag each returned page with the requested book and exercise type
        request1.setOnResponseListener(new Request.OnResponseListener() {
            @Override
            public void onResponse(Response response) {

                // Failed responses and a null list are left untouched. On success the entities are
                // changed in place inside the list the response holds, so any later reader of
                // response.getData() sees the stamped values.
                if (response.isSuccess()) {
                    List<BookPageEntity> bookPageEntities = (List<BookPageEntity>) response.getData();
                    if (bookPageEntities!=null) {
                        for (BookPageEntity entity : bookPageEntities) {
                            entity.book_type = bookType;
                            entity.exercise_type = exerciseType;
                        }
                    }
                }
            }
        });
        return request1;
    }

    @Override
    public Request create(Object... params) {
        // The argument order is grade, volume, book type, exercise type, all boxed Integers. For
        // example, create(3, 1, 2, 5) sends grade_id 3 and volume 1, and stamps book_type 2 and
        // exercise_type 5 on each page.
        int gradeId = (int) params[0];
        int volume = (int) params[1];
        int bookType =(int) params[2];
        int exerciseType= (int) params[3];
        return fetchBookPages(gradeId,volume,bookType,exerciseType);
    }

}
