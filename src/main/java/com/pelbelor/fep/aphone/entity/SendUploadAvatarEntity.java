/*
 * Avatar upload request: user id, file suffix, module name and the image as a Base64 string.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

public class SendUploadAvatarEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public long user_id;
    public String suffix_name;
    public String module_name;
    public String base64_str;
}
