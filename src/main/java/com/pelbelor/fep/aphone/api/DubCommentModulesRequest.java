/*
 * Builds the request for the dub comment modules, which takes no arguments, and parses the reply
 * as a list of DubCommentModuleEntity; create ignores whatever arguments it gets.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.DubCommentModuleEntity;

import java.util.HashMap;
import java.util.List;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

/**
 * Holds no state; every call builds a fresh parameter map and Request.
 */
public class DubCommentModulesRequest extends RequestFactory {

    public Request getDubCommentModules() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("op_path", "course.dub.getdubcommentmodules");

        TypeToken<List<DubCommentModuleEntity>> type = new TypeToken<List<DubCommentModuleEntity>>() {};
        GenericRequest<List<DubCommentModuleEntity>> genericRequest = new GenericRequest<>(type);
        return genericRequest.requestWithHostF(params);
    }

    @Override
    public Request create(Object... args) {
        return getDubCommentModules();
    }
}
