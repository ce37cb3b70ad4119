/*
 * Shape of a device query response: a text error code and message, a list of devices with name, id
 * and creation time, and a list of books, each with a power time string.
 */
package com.pelbelor.fep.aphone.entity;

import java.util.List;

public class DeviceIdEntity {

    public String errcode;
    public String errmsg;
    public List<DevlistBean> devlist;
    public List<BooksBean> books;

    public static class DevlistBean {
        public String dev_name;
        public String dev_id;
        public String create_time;
    }

    public static class BooksBean {
        public String bookid;
        public String powertime;
    }
}
