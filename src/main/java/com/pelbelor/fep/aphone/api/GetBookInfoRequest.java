/*
 * Fetches the details of one abctime book by book_id. The id is sent through requestWithHostF and
 * the reply is parsed into an ABCTimeBookEntity. getBookInfo is an instance method, reached
 * through create.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

public class GetBookInfoRequest extends RequestFactory {

    /**
     * 获取书的详细信息
     * @return Request
     */
    public Request getBookInfo(int book_id){
        HashMap<String,Object> map = new HashMap<>();
        map.put("book_id",book_id);
        map.put("op_path","abctime.book.getbookinfo");
        // The token names a non-generic type, so a plain Class would also serve; the anonymous
        // subclass matches the pattern used by its neighbours.
        TypeToken<ABCTimeBookEntity> type = new TypeToken<ABCTimeBookEntity>(){};
        GenericRequest<ABCTimeBookEntity>  request = new GenericRequest<>(type);
        return request.requestWithHostF(map);
    }


    @Override
    public Request create(Object... objects) {
        // objects[0] must be a boxed Integer book id.
        return getBookInfo((int) objects[0]);
    }
}
