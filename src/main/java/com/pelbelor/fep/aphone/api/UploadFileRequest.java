/*
 * Uploads a local file. The map holds the file type, a File for the given path, a bearer token
 * built from the current access token, and the op_path. It is sent through requestWithHostG and
 * the reply is parsed into UploadRespEntity.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.reflect.TypeToken;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.dubbing.UploadRespEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;

import java.io.File;
import java.util.HashMap;

public class UploadFileRequest extends RequestFactory {
    public static final int PAGE_SIZE = 20;

    /**
     * 上传文件
     *
     * @param filePath 文件地址
     * @param fileType 文件类型
     * @return Request
     */
    public static Request uploadFile(String filePath, String fileType) {

        HashMap<String, Object> map = new HashMap<>();
        map.put("file_type", fileType);
        // new File(filePath) does not touch the disk, so a missing or unreadable path is not
        // caught here. A null path throws NullPointerException.
        map.put("file", new File(filePath));
        // The value is the literal prefix "bearer " plus the access token read at build time. A
        // token refreshed later is not reflected in this Request.
        map.put("token", "bearer " + OwnApplicationLike.getToken().access_token);
        map.put("op_path", "file.uploadfile");

        TypeToken<UploadRespEntity> type = new TypeToken<UploadRespEntity>(){};
        GenericRequest<UploadRespEntity> request = new GenericRequest<UploadRespEntity>(type);
        return request.requestWithHostG(map);
    }

    @Override
    public Request create(Object... objects) {
        // Expects two Strings, file path first and then file type.
        return uploadFile((String) objects[0], (String) objects[1]);
    }
}
