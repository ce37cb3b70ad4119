/*
 * Avatar upload response with the stored image's id and URL.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

public class UploadAvatarEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    public long image_id;
    public String image_url;
}
