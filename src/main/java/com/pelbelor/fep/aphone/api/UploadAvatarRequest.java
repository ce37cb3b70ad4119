/*
 * Uploads a new avatar as a base64 string. The string is taken from a SendUploadAvatarEntity, sent
 * through request, and the reply is parsed into UploadAvatarEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.pelbelor.fep.aphone.entity.SendUploadAvatarEntity;
import com.pelbelor.fep.aphone.entity.UploadAvatarEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.util.HashMap;

public class UploadAvatarRequest extends RequestFactory {
    public static Request uploadAvatar(SendUploadAvatarEntity data) {
        HashMap<String, Object> map = new HashMap<>();
        // Only the base64_str field of the entity is sent. A null entity throws
        // NullPointerException here.
        map.put("base64_str", data.base64_str);
        map.put("op_path", "information.userinfo.uploadavatar");

        GenericRequest<UploadAvatarEntity> request = new GenericRequest<>(UploadAvatarEntity.class);
        return request.request(map);
    }

    @Override
    public Request create(Object... objects) {
        // objects[0] must be a SendUploadAvatarEntity.
        return uploadAvatar((SendUploadAvatarEntity) objects[0]);
    }
}
