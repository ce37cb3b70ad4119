/*
 * Requests the series lessons of one type for the current user's grade and volume, parsed as a
 * list of CourseSerieEntity. On success the listener walks three levels (series, their
 * course_info, then each course's course_catalog_list) and stamps every catalog with its enclosing
 * series' series_type. A null or empty list at any level skips that branch.
 */
package com.pelbelor.fep.aphone.request.course;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.entity.course.CourseEntity;
import com.pelbelor.fep.aphone.entity.course.CourseSerieEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseSeriesRequest extends RequestFactory {

	@Override
	public Request create(Object... args) {
		return getCourseSeries((Integer) args[0]);
	}

	public static Request getCourseSeries(final int type) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("grade_id", OwnApplicationLike.getUserInfo().grade_id);
		params.put("volume",  OwnApplicationLike.getUserInfo().volume);
		params.put("type", type);
		// The type argument is sent to the server but is not used by the listener below.
		params.put("op_path", "course.inner.getserieslesson");
		TypeToken<List<CourseSerieEntity>> typeToken = new TypeToken<List<CourseSerieEntity>>() {
		};
        Request request = new GenericRequest<List<CourseSerieEntity>>(typeToken).requestWithHostF(params);
        request.setOnResponseListener(new Request.OnResponseListener() {
			@Override
			public void onResponse(Response response) {
				if (response.isSuccess()) {
					List<CourseSerieEntity> series = (List<CourseSerieEntity>) response.getData();
					if (series != null && series.size() > 0) {
						for (int i = 0; i < series.size(); i++) {
							CourseSerieEntity serie = series.get(i);
							// Courses and catalogs are each checked for null or empty before their
							// loop, so partial data passes without an exception.
							if (serie.course_info != null && serie.course_info.size() > 0) {
								for (int j = 0; j < serie.course_info.size(); j++) {
									CourseEntity course = serie.course_info.get(j);
									if (course.course_catalog_list != null && course.course_catalog_list.size() > 0) {
										for (int k = 0; k < course.course_catalog_list.size(); k++) {
											// The value comes from the series, not from the
											// request: asking for type 2 and receiving a series
											// whose series_type is 5 marks all of that series'
											// catalogs 5.
											course.course_catalog_list.get(k).course_type = serie.series_type;
										}
									}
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
