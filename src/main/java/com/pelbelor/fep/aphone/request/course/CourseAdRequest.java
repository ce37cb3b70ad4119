/*
 * Builds a request for the ad configuration of one slot type, scoped to the current user's grade
 * and volume, and parses the reply as a list of CourseAdEntity with no post-processing.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.course.CourseAdEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseAdRequest extends RequestFactory {

    /**
     * Ad slot type values for getCourseAds.
     */
    public static final int SLOT_TYPE_FOUR = 4;
    /**
     * getCourseAds sends whatever int it receives as type and does not check it against these
     * constants.
     */
    public static final int SLOT_TYPE_FIVE = 5;

    @Override
    public Request create(Object... args) {
        return getCourseAds((Integer) args[0]);
    }

    public static Request getCourseAds(int slot_type) {


        Map<String, Object> params = new HashMap<String, Object>();
        // Grade and volume are copied into the map when the request is built, so a request built
        // before the user's info changes still carries the old values.
        params.put("grade_id", OwnApplicationLike.getUserInfo().grade_id);
        params.put("volume",  OwnApplicationLike.getUserInfo().volume);
        params.put("type", slot_type);
        params.put("op_path", "resource.app.getadconfig");
        TypeToken<List<CourseAdEntity>> typeToken = new TypeToken<List<CourseAdEntity>>() {
        };
        // This uses requestWithHostI, the same call TranslateRequest uses, rather than
        // requestWithHostF.
        return new GenericRequest<List<CourseAdEntity>>(typeToken).requestWithHostI(params);
    }
}
