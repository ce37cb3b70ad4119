/*
 * Device authorization response listing the logged-in devices by id and name, with an error code
 * and message.
 */
package com.velvalix.booksdk.bean;

import java.util.List;

/**
 * 设备认证返回的已登录设备
 */
public class DevList {
    public String errcode;
    public String errmsg;
    public List<Device> devices;

    public static class Device {
        public String device_id;
        public String device_name;
    }
}
