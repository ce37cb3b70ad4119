/*
 * Builds the request for the class list of one school and parses the reply as
 * List<ClassInfoEntity>. It combines the caller's id and name with the current user's grade and
 * two fixed values.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.ClassInfoEntity;

import java.util.HashMap;
import java.util.List;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

/**
 * 描述：获取班级列表的请求
 */
public class ClassListRequest extends RequestFactory {


    public static Request getClassList(int districtId, String districtName) {

        HashMap<String, Object> params = new HashMap<>();
        // The districtId and districtName arguments are sent as school_id and school_name.
        params.put("school_id", districtId);
        // school_type and subject_id are the same fixed values on every call.
        params.put("school_type", 1);
        params.put("school_name", districtName);
        // grade_id is read from user info at build time, so that must already be loaded.
        params.put("grade_id", OwnApplicationLike.getUserInfo().grade_id);//年级
        params.put("subject_id", 2);//科目

        params.put("op_path", "group.classmanage.getclasslist");

        // 请求数据设置
        TypeToken<List<ClassInfoEntity>> type = new TypeToken<List<ClassInfoEntity>>() {
        };
        GenericRequest<List<ClassInfoEntity>> genericRequest = new GenericRequest<>(type);
        return genericRequest.requestWithHostF(params);

    }

    @Override
    public Request create(Object... args) {
        return getClassList((int) args[0], (String) args[1]);
    }
}
