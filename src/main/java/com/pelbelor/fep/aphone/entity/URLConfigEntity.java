/*
 * Serializable URL replacement rule: an original URL, the new URL to use in its place and a list
 * of op keys.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 替换url接口的返回值信息
 */
public class URLConfigEntity implements Serializable {
    private static final long serialVersionUID = 8255570961578852810L;
    public String original_url;
    public String new_url;
    public ArrayList<String> op_key;
}
