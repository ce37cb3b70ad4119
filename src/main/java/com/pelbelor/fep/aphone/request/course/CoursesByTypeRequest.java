/*
 * Requests the courses of one type for the current user's grade, volume, exercise type and book
 * type, parsed as a list of CourseEntity. On success a listener stamps every catalog of every
 * returned course with the requested course type, overwriting whatever value was parsed.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.course.CourseEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoursesByTypeRequest extends RequestFactory {

	@Override
	public Request create(Object... args) {
		return getCoursesByType((Integer) args[0]);
	}

	public static Request getCoursesByType(final int course_type) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("grade_id", OwnApplicationLike.getUserInfo().grade_id);
		params.put("volume",  OwnApplicationLike.getUserInfo().volume);
		// course_type is sent to the server as "type" and is also captured, as a final variable,
		// by the listener below.
		params.put("type", course_type);
		params.put("op_path", "course.inner.getcoursebytype");
		    	// exercise_type and book_type are read from the user info at build time, like
		    	// grade and volume.
		    	params.put("exercise_type", OwnApplicationLike.getUserInfo().exercise_type);
		    	params.put("book_type", OwnApplicationLike.getUserInfo().book_type);
		TypeToken<List<CourseEntity>> typeToken = new TypeToken<List<CourseEntity>>() {
		};
        Request request = new GenericRequest<List<CourseEntity>>(typeToken).requestWithHostF(params);
        request.setOnResponseListener(new Request.OnResponseListener() {
			@Override
			public void onResponse(Response response) {
				if (response.isSuccess()) {
					List<CourseEntity> courses = (List<CourseEntity>) response.getData();
					// A failed response, a null or empty course list, or a course with no catalogs
					// leaves the data unchanged.
					if (courses != null && courses.size() > 0) {
						for (int i = 0; i < courses.size(); i++) {
							CourseEntity course = courses.get(i);
							if (course.course_catalog_list != null && course.course_catalog_list.size() > 0) {
								for (int j = 0; j < course.course_catalog_list.size(); j++) {
									// Example: a request for course_type 3 leaves every catalog of
									// every returned course with course_type 3.
									course.course_catalog_list.get(j).course_type = course_type;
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
