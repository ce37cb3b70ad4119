package com.pelbelor.fep.aphone.api;

import com.pelbelor.fep.aphone.entity.UserBookInfoEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;

import java.util.HashMap;

import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

/**
 * Builds the request that tells the server which book the user works from, taken from a
 * UserBookInfoEntity. The reply is parsed as a UserEntity through the plain request call.
 */
public class SetUseBookRequest extends RequestFactory {

    public static Request createRequest(UserBookInfoEntity entity) {
        HashMap<String,Object> params = new HashMap<>();

        // The entity's grade field is sent under the key grade_id.
        params.put("grade_id", entity.grade);
        params.put("volume", entity.volume);
        params.put("business_name", entity.businessName);
        params.put("exercise_type", entity.exerciseType);
        params.put("exercise_name", entity.exerciseName);
        params.put("book_type", entity.bookType);


        params.put("op_path", "information.userinfo.setusebook");

        // Uses the plain request variant instead of requestWithHostF, so the reply's type comes
        // from UserEntity.class and not from a TypeToken.
        return new GenericRequest(UserEntity.class).request(params);
    }

    @Override
    public Request create(Object... args) {
        return createRequest((UserBookInfoEntity)args[0]);
    }
}
