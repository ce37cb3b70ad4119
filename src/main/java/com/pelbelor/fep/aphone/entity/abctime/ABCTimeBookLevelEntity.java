/*
 * Describes one category level and its expiry; the fixed serialVersionUID keeps previously
 * serialized copies readable.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;

public class ABCTimeBookLevelEntity implements Serializable
{
    private static final long serialVersionUID = -10L;//不同版本序列化id

    public int id;
    public int cat_id;
    public String cat_name;
    public String grade;
    public String read_age;
    public long expire_time;//过期时间戳
}
