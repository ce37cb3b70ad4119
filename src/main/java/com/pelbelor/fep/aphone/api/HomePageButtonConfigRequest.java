/*
 * Builds the request for the home page button config and parses the reply as
 * HomePageButtonConfigEntity. It mixes four caller values with the current user's volume.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.HomePageButtonConfigEntity;

import java.util.HashMap;

import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

/**
 * 类名: HomePageButtonConfigRequest.java
 * 描述: 首页配置接口请求
 */
public class HomePageButtonConfigRequest extends RequestFactory {


    public Request getHomePageButtonConfig(int semester, int classId, int district_id, int exercise_type) {
        HashMap<String, Object> params = new HashMap<>();
        // Parameter names differ from the keys: semester is sent as book_type and district_id as
        // grade_id.
        params.put("book_type", semester); // 课本类型
        params.put("class_id", classId);  // 班级id
        params.put("grade_id", district_id);  // 用户年级id
        // volume is read from user info at build time, so that must already be loaded.
        params.put("volume", OwnApplicationLike.getUserInfo().volume);  // 上下册
        params.put("exercise_type", exercise_type);  // 练习类型
        params.put("op_path", "resource.app.gethomepagebuttonconfig");

        TypeToken<HomePageButtonConfigEntity> type = new TypeToken<HomePageButtonConfigEntity>() {};
        GenericRequest<HomePageButtonConfigEntity> genericRequest = new GenericRequest<>(type);

        return genericRequest.requestWithHostF(params);
    }

    @Override
    public Request create(Object... args) {
        // args order: semester, classId, district_id, exercise_type.
        return getHomePageButtonConfig((int)args[0], (int)args[1],(int)args[2],(int)args[3]);
    }
}
