/*
 * Builds the school lookup: create takes the city code, the area code and the branch type in that
 * order, and loadSchoolInfo sends them through requestWithHostI, expecting a list of
 * SchoolInfoEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.SchoolInfoEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件描述：  学校信息
 */
public class SchoolInfoRequest extends RequestFactory {

    @Override
    public Request create(Object... params) {
        // Argument order matters: two Strings and then an Integer; a mismatch throws
        // ClassCastException.
        return loadSchoolInfo((String) params[0], (String) params[1], (int) params[2]);
    }

    public static Request loadSchoolInfo(String city, String area, int branchType) {
        Map<String, Object> params = new HashMap<>();
        params.put("city_code", city);
        params.put("area_code", area);
        params.put("branch_type", branchType);
        params.put("op_path", "resource.school.getschoolinfo");
        // The anonymous TypeToken subclass keeps the generic List<SchoolInfoEntity> type at
        // runtime, which a plain class literal would lose.
        TypeToken type = new TypeToken<List<SchoolInfoEntity>>() {
        };
        return new GenericRequest<>(type).requestWithHostI(params);
    }
}
