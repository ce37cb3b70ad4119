/*
 * Requests the motto data for an explicit grade, volume and type, parsed into a UnitListEntity. On
 * success a listener stamps every catalog of every course in its course_info with the requested
 * type. Each level of the data is checked for null or empty before it is walked.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.course.CourseEntity;
import com.pelbelor.fep.aphone.entity.course.UnitListEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

import java.util.HashMap;
import java.util.Map;

public class MottoRequest extends RequestFactory {

    @Override
    public Request create(Object... args) {
        // Takes three Integers in the order grade id, volume and type.
        return getMotto((Integer) args[0], (Integer) args[1], (Integer) args[2]);
    }

    /**
     * Grade and volume come from the arguments, not from the user info that other requests here
     * read, while exercise_type and book_type below still come from the user info. A request can
     * therefore pair an explicit grade with the current user's book settings.
     */
    public static Request getMotto(final int grade_id, final int volume, final int type) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("grade_id", grade_id);
        params.put("volume", volume);
        params.put("type", type);
        params.put("op_path", "course.inner.getmotto");
        
        
        params.put("exercise_type", OwnApplicationLike.getUserInfo().exercise_type);
        params.put("book_type", OwnApplicationLike.getUserInfo().book_type);
        TypeToken<UnitListEntity> typeToken = new TypeToken<UnitListEntity>() {
        };
        Request request = new GenericRequest<UnitListEntity>(typeToken).requestWithHostF(params);
        
        request.setOnResponseListener(new Request.OnResponseListener() {
            @Override
            public void onResponse(Response response) {
                if (response.isSuccess()) {
                    UnitListEntity unit = (UnitListEntity) response.getData();
                    // The unit itself is null-checked as well as its course list, so an empty or
                    // failed reply leaves nothing to change.
                    if (unit != null && unit.course_info != null && unit.course_info.size() > 0) {
                        for (int i = 0; i < unit.course_info.size(); i++) {
                            CourseEntity course = unit.course_info.get(i);
                            if (course.course_catalog_list != null && course.course_catalog_list.size() > 0) {
                                for (int j = 0; j < course.course_catalog_list.size(); j++) {
                                    // The captured type argument overwrites each catalog's
                                    // course_type; asking for type 1 leaves every returned catalog
                                    // with course_type 1.
                                    course.course_catalog_list.get(j).course_type = type;
                                }
                            }
                        }
                    }
                }
            }
        });
        
        return request;
    }

}
