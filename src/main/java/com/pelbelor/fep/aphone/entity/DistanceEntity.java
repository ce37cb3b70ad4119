/*
 * School location entry with a name and a code, both stored as strings.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * 学校地址信息
 */
public class DistanceEntity implements Serializable {

    public String name;
    public String code;
}
