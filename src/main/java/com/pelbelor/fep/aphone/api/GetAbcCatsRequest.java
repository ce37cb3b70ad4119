/*
 * Fetches the list of abctime book categories. getAbcCats is an instance method, so create calls
 * it on this factory. The reply comes back through requestWithHostF and is parsed as a list of
 * ABCTimeBookLevelEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookLevelEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.List;

public class GetAbcCatsRequest extends RequestFactory {

    /**
     * 获取 abctime 的类别名
     * @return Request
     */
    public Request getAbcCats(){
        HashMap<String,Object> map = new HashMap<>();
        map.put("op_path","abctime.book.getabccats");
        // The anonymous TypeToken subclass captures List<ABCTimeBookLevelEntity>, so the element
        // type survives erasure for parsing.
        TypeToken<List<ABCTimeBookLevelEntity>> type = new TypeToken<List<ABCTimeBookLevelEntity>>(){};
        GenericRequest<List<ABCTimeBookLevelEntity>>  request = new GenericRequest<>(type);
        return request.requestWithHostF(map);
    }


    @Override
    public Request create(Object... objects) {
        // Any arguments passed in are ignored.
        return getAbcCats();
    }
}
