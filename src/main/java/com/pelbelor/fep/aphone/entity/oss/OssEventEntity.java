/*
 * Builds one analytics event record from an OssEvent constant plus up to eight free-form
 * arguments, stamped with the current time and user id. enCode turns the record into JSON for
 * upload. Every field is a string, so numbers are converted when the record is built.
 */
package com.pelbelor.fep.aphone.entity.oss;

import com.pelbelor.fep.aphone.OwnApplicationLike;

import java.io.Serializable;

import zhl.common.utils.JsonHp;

public class OssEventEntity implements Serializable {
    public String click_time;
    public String uid;
    public String page;
    public String event_id;
    public String event_name;
    public String arg1;
    public String arg2;
    public String arg3;
    public String arg4;
    public String arg5;
    public String arg6;
    public String arg7;
    public String arg8;
    public String session_id;


    /**
     * The event fixes event_id, event_name and page, and the time and user id are read at
     * construction. The constructor does not set session_id.
     */
    public OssEventEntity(OssEvent event, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8) {
        this.click_time = String.valueOf(System.currentTimeMillis());
        this.uid = String.valueOf(OwnApplicationLike.getUserId());
        this.event_id = event.event_id;
        this.event_name = event.event_name;
        this.page = event.page;
        // String.valueOf receives an Object here, so a null argument is stored as the four-letter
        // text "null", not as null.
        this.arg1 = String.valueOf(arg1);
        this.arg2 = String.valueOf(arg2);
        this.arg3 = String.valueOf(arg3);
        this.arg4 = String.valueOf(arg4);
        this.arg5 = String.valueOf(arg5);
        this.arg6 = String.valueOf(arg6);
        this.arg7 = String.valueOf(arg7);
        this.arg8 = String.valueOf(arg8);
    }

    /**
     * Serializes the whole record through the shared Gson instance from JsonHp, so the field names
     * become the JSON keys.
     */
    public String enCode() {
        return JsonHp.getGson().toJson(this, OssEventEntity.class);
    }

}
