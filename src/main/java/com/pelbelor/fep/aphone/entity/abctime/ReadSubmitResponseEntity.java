/*
 * Reply to submitting a reading, carrying only a record id.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;

public class ReadSubmitResponseEntity implements Serializable
{
    public int record_id;
}
