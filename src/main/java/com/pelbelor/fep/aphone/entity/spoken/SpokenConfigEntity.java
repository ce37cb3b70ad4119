/*
 * One spoken configuration entry as key_name, value and tag strings.
 */
package com.pelbelor.fep.aphone.entity.spoken;

import java.io.Serializable;

public class SpokenConfigEntity implements Serializable
{

    public String value;

    public String tag;

    public String key_name;



}
