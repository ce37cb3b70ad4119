/*
 * Builds the request a user sends to ask someone for a gift: askGift puts the asking user id, the
 * gift id and the op_path into a parameter map, sends it with requestWithHostF and leaves the
 * reply untyped as Object.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

public class AskGiftRequest extends RequestFactory {
    /**
     * 要礼品
     */
    public static Request askGift(long askUid,int giftId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("ask_uid", askUid);
        map.put("gift_id", giftId);
        map.put("op_path", "mall.gift.askgift");
        TypeToken<Object> type2 = new TypeToken<Object>(){};
        GenericRequest<Object> request = new GenericRequest<Object>(type2);
        return request.requestWithHostF(map);
    }


    @Override
    public Request create(Object... objects) {
        // Arguments are read in order. Casting Object to a primitive unboxes it, so objects[0]
        // must be a Long and objects[1] an Integer. An Integer in the first slot throws
        // ClassCastException.
        return askGift((long) objects[0], (int) objects[1]);
    }
}
