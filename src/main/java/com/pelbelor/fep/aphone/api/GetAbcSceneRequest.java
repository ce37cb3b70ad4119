/*
 * Fetches the books in one abctime category. getAbcScene sends the category id cid through
 * requestWithHostF and parses the reply as a list of AbcBookListEntity. It is an instance method,
 * reached through create or through an instance.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.abctime.AbcBookListEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.List;

public class GetAbcSceneRequest extends RequestFactory {

    /**
     * 获取abctime的单个类别
     * @return Request
     */
    public Request getAbcScene(int cid){
        HashMap<String,Object> map = new HashMap<>();
        // cid is the same key GetAbcMemberProductRequest sends for its lookup.
        map.put("cid",cid);
        map.put("op_path","abctime.book.getabcscene");
        TypeToken<List<AbcBookListEntity>> type = new TypeToken<List<AbcBookListEntity>>(){};
        GenericRequest<List<AbcBookListEntity>>  request = new GenericRequest<>(type);
        return request.requestWithHostF(map);
    }

    @Override
    public Request create(Object... objects) {
        // objects[0] must be a boxed Integer, or the unboxing cast throws.
        return getAbcScene((int) objects[0]);
    }
}
