/*
 * Fetches app version information. The only parameter is the op_path, the map goes through
 * requestWithHostI, and ApkVersionInfoEntity is given as a plain Class for parsing.
 */
package com.pelbelor.fep.aphone.api;

import com.pelbelor.fep.aphone.entity.ApkVersionInfoEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

public class GetApkVersionInfoRequest extends RequestFactory {
    public static Request getApkVersionInfo() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("op_path", "resource.app.getapkversioninfo");

        GenericRequest<ApkVersionInfoEntity> request = new GenericRequest<>(ApkVersionInfoEntity.class);
        return request.requestWithHostI(map);
    }

    @Override
    public Request create(Object... objects) {
        // Any arguments are ignored, since the request takes no input.
        return getApkVersionInfo();
    }
}
