package com.pelbelor.fep.aphone.api;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.UserEntity;

import java.util.HashMap;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * Updates one field of the student profile by key and value. A response listener then copies the
 * profile returned by the server onto the cached user and gives that cached object back as the
 * response data. Screens holding the cached user therefore see the change without reloading.
 */
public class UpdateStudentFieldRequest extends RequestFactory {

	public static Request createRequest(String key, String value, String extra) {
		HashMap<String, Object> p = new HashMap<String,Object>();
		p.put("key", key);
		p.put("value", value);
		p.put("remark", extra);
		p.put("op_path", "information.userinfo.updatestudentinfo");

        // The key is trimmed and compared case-insensitively, so " Grade_ID " sets type 1. Any
        // other key sends type 0.
        if (key.trim().equalsIgnoreCase("school_id") || key.trim().equalsIgnoreCase("grade_id")) {
            p.put("type", 1);
        } else {
            p.put("type", 0);
        }

        Request request = new GenericRequest<UserEntity>(UserEntity.class).request(p);
        // The listener copies the server's profile fields onto the cached UserEntity, keeping the
        // same object instead of replacing it.
        request.setOnResponseListener(new Request.OnResponseListener() {

            @Override
            public void onResponse(Response response) {
                UserEntity user = (UserEntity) response.getData();
                UserEntity u = OwnApplicationLike.getUserInfo();
                // When either the cached user or the returned user is null, no fields are copied.
                if (u != null && user != null) {
                    u.user_id = user.user_id;
                    u.avatar_id = user.avatar_id;
                    u.avatar_url = user.avatar_url;
                    u.real_name = user.real_name;
                    u.sex = user.sex;
                    u.birthday = user.birthday;
                    u.birthday_str = user.birthday_str;

                    u.phone = user.phone;
                    u.school_id = user.school_id;
                    u.school_name = user.school_name;
                    u.grade_id = user.grade_id;
                    u.volume = user.volume;
                    u.signature = user.signature;

                    u.province_code = user.province_code;
                    u.province_name = user.province_name;
                    u.city_code = user.city_code;
                    u.city_name = user.city_name;
                    u.area_code = user.area_code;
                    u.area_name = user.area_name;
                }
                // The response data always becomes the cached user, which is null if no user is
                // cached, and never the freshly parsed one.
                response.setData(u);
            }
        });
        return request;
	}

	@Override
	public Request create(Object... args) {
		return createRequest((String) args[0], (String) args[1], (String) args[2]);
	}

}
