/*
 * Web page descriptor with a title and a URL, both empty strings by default rather than null.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

public class WebEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    public String title = "";
    public String url = "";
}
