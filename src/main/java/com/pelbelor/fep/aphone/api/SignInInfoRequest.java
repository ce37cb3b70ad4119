/*
 * Builds the request that fetches sign-in data. It always sends user_type 1 and parses the reply
 * into SignInInfoEntity through a TypeToken.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.SignInInfoEntity;

import java.util.HashMap;

import zhl.common.request.Request;

public class SignInInfoRequest extends zhl.common.request.RequestFactory {

    @Override
    public Request create(Object... params) {
        // create ignores its arguments, so any params array is accepted.
        return getSignInInfo();
    }

    public static Request getSignInInfo() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("user_type", 1);
        params.put("op_path", "mall.reward.getsigndata");
        TypeToken<SignInInfoEntity> typeToken = new TypeToken<SignInInfoEntity>() {
        };
        return new GenericRequest<>(typeToken).requestWithHostF(params);
    }
}
