/*
 * Submits the student's id, code, hashed password and real name, and parses the reply as a
 * UserEntity with the plain request variant.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.util.CommonUtils;

import java.util.HashMap;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

public class SubmitStudentInfoRequest extends RequestFactory {

    public static Request createRequest(UserEntity user) {
        HashMap<String,Object> params = new HashMap<>();
        
        params.put("user_id",user.user_id);
        params.put("code",user.code);
        // The password goes out as an uppercase MD5 hash, matching the password update and reset
        // requests.
        params.put("password",CommonUtils.toMd5Upper(user.password));
        params.put("real_name",user.real_name);
        params.put("op_path","information.userinfo.submitstudentinfo");

        TypeToken type = new TypeToken<UserEntity>(){};
        return new GenericRequest(type).request(params);
    }

    @Override
    public Request create(Object... args) {
        return createRequest((UserEntity)args[0]);
    }
}
