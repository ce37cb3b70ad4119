/*
 * Fetches the users who praised a given user, split into groups. The reply is parsed as a list of
 * PirseUserInfoEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.entity.mclass.PirseUserInfoEntity;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description：获取点赞用户列表
 */
public class PraiseListRequest extends RequestFactory {

    public static Request fetchPraiseList(long peiid, int every_group_count, int group_count) {
        Map<String, Object> params = new HashMap<>();
        // The id passed in as peiid is sent under the key user_id.
        params.put("user_id", peiid);
        params.put("every_group_count", every_group_count);
        // every_group_count and group_count are sent as given; for example, 10 and 3 ask for three
        // groups of ten.
        params.put("group_count", group_count);
        params.put("op_path","oral.spokenmanager.getpraiselist");
        TypeToken<List<PirseUserInfoEntity>> typeToken = new TypeToken<List<PirseUserInfoEntity>>(){};
        GenericRequest<List<PirseUserInfoEntity>> request = new GenericRequest<>(typeToken);
        return request.requestWithHostF(params);
    }

    @Override
    public Request create(Object... params) {
        // The first argument must be a boxed Long, so an int literal throws ClassCastException.
        // The two counts must be boxed Integers.
        long peiid = (long) params[0];
        int every_group_count = (int) params[1];
        int group_count = (int) params[2];
        return fetchPraiseList(peiid, every_group_count, group_count);
    }

}
