/*
 * Builds a request with no parameters besides op_path, whose response data is expected as a
 * StudentInfoProcessEntity.
 */
package com.pelbelor.fep.aphone.request.userinfo;

import com.pelbelor.fep.aphone.entity.me.StudentInfoProcessEntity;
import com.pelbelor.fep.aphone.api.GenericRequest;

import java.util.HashMap;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

/**
 * 获取完善用户信息进度
 */
public class StudentInfoProcess extends RequestFactory{

    public static Request getStudentInfoProcess() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("op_path","information.userinfo.getstudentupdateinfoprocess");
        // Passing the Class directly works because the result type has no generic parameters.
        return new GenericRequest<StudentInfoProcessEntity>(StudentInfoProcessEntity.class).requestWithHostF(params);
    }

    @Override
    public Request create(Object... objs) {
        // Every argument given to create is ignored.
        return getStudentInfoProcess();
    }
}
