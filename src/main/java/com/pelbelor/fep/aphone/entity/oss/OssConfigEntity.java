/*
 * Holds the analytics upload settings: two target URLs and a bucket name.
 */
package com.pelbelor.fep.aphone.entity.oss;

import java.io.Serializable;

public class OssConfigEntity implements Serializable {
    public String user_info_url;
    public String event_info_url;
    public String bucket_name;
}
