/*
 * Serializable school record holding just an id and a name.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

public class SchoolInfoEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    public int id;
    public String name;

}
