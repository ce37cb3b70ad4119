package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;

import java.util.HashMap;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;


/**
 * Builds the request that asks to join a class for the signed-in user, sending the class id, a
 * cleaned note, the cached real name and fixed id and subject values. Both the static
 * createRequest and the varargs create build the same request, and the reply is read as an untyped
 * Object.
 */
public class ApplyJoinClassRequest extends RequestFactory {

    public static Request createRequest(int classId, String requestInfo) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("class_id", classId);
        params.put("id_type", 1);
        // Reads the real name from the cached user info, so that info must be loaded before this
        // request is built.
        params.put("real_name", OwnApplicationLike.getUserInfo().real_name);
        // Strips newlines and double quotes from the note, so "Hi\n\"me\"" is sent as "Hime".
        params.put("request_info", requestInfo.replace("\n", "").replace("\"", ""));
        params.put("subject_id", 2);
        params.put("op_path", "group.classmanage.applyjoinclass");

        TypeToken type = new TypeToken<Object>() {
        };
        return new GenericRequest(type).requestWithHostF(params);
    }

    @Override
    public Request create(Object... args) {
        // Expects args[0] to be an Integer class id and args[1] the note String; other types fail
        // with ClassCastException.
        return createRequest((int) args[0], (String) args[1]);
    }
}
