/*
 * Builds the request that reports a payment result for an ABC membership order. It sends the
 * internal order number, record id, response code and message to
 * "/pay/abcmember/submitabcorderresponse".
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import zhl.common.request.Request;

public class SubmitAbcOrderResponseRequest extends zhl.common.request.RequestFactory {

    public Request submitAbcOrderResponse(String internal_order_no, int record_id, int response_code, String response_msg) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("internal_order_no", internal_order_no);
        params.put("record_id", record_id);
        params.put("response_code", response_code);
        params.put("response_msg", response_msg);
        params.put("op_path", "pay.abcmember.submitabcorderresponse");
        TypeToken<Object> typeToken = new TypeToken<Object>() {
        };
        return new GenericRequest<>(typeToken).requestWithHostF(params);
    }

    @Override
    public Request create(Object... params) {
        // Arguments are read in order as String, boxed Integer, boxed Integer, String; any other
        // type throws ClassCastException.
        return submitAbcOrderResponse((String) params[0], (int) params[1], (int) params[2], (String) params[3]);
    }

}
