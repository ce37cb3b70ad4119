/*
 * Fetches member information for the current user. The map holds only the op_path, so no user is
 * named in the parameters. It is sent through requestWithHostF and the reply is parsed as a list
 * of ABCTimeBookLevelEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookLevelEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.List;

public class GetUserMemberInfoRequest extends RequestFactory {

    /**
     * 获取用户会员信息
     * @return Request
     */
    public Request getUserMemberInfo(){
        HashMap<String,Object> map = new HashMap<>();
        map.put("op_path","pay.abcmember.getusermemberinfo");
        // The reply type is the same List<ABCTimeBookLevelEntity> token that GetAbcCatsRequest
        // uses, so callers receive that shape.
        TypeToken<List<ABCTimeBookLevelEntity>> type = new TypeToken<List<ABCTimeBookLevelEntity>>(){};
        GenericRequest<List<ABCTimeBookLevelEntity>>  request = new GenericRequest<>(type);
        return request.requestWithHostF(map);
    }

    @Override
    public Request create(Object... objects) {
        // Any arguments are ignored; create simply calls the instance method.
        return getUserMemberInfo();
    }
}
