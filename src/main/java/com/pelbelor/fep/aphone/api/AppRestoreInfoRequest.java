/*
 * Builds the request for the latest app-restore package info and parses the reply as
 * FixPackageInfoEntity; create ignores its arguments and delegates.
 */
package com.pelbelor.fep.aphone.api;

import com.pelbelor.fep.aphone.entity.FixPackageInfoEntity;

import java.util.HashMap;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

/**
 * 描述：获取应用还原最新包信息
 */
public class AppRestoreInfoRequest extends RequestFactory{

    public static Request getAppRestoreInfo() {
        HashMap<String, Object> params = new HashMap<>();
        // 请求参数设置
        params.put("version", "2471");
        params.put("op_path", "resource.app.getapprestoreinfo");
        GenericRequest<FixPackageInfoEntity> genericRequest = new GenericRequest<>(FixPackageInfoEntity.class);
        // Sent through requestWithHostI, as are the book catalog, book version and city info
        // requests.
        return genericRequest.requestWithHostI(params);
    }

    @Override
    public Request create(Object... args) {
        return getAppRestoreInfo();
    }
}
