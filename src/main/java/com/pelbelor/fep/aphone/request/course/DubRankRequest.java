/*
 * Builds a request for the dub ranking of one material and parses the reply into a single
 * DubDetailEntity, returned without post-processing.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.dubbing.DubDetailEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.Map;

public class DubRankRequest extends RequestFactory {

    @Override
    public Request create(Object... args) {
        return getDubRank((Integer) args[0]);
    }

    /**
     * Unlike most builders in this package, this is an instance method, so it is reached through
     * an instance of the factory, as create does.
     */
    public Request getDubRank(int material_id) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("material_id", material_id);
        params.put("op_path", "course.dub.getrankbymaterialid");

        TypeToken<DubDetailEntity> entityType = new TypeToken<DubDetailEntity>() {
        };
        return new GenericRequest<DubDetailEntity>(entityType).requestWithHostF(params);
    }
}
