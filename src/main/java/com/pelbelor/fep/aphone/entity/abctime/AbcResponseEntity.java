/*
 * Generic server reply holding a code, a message and a record id.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;

public class AbcResponseEntity implements Serializable
{
    public int response_code;
    public String response_msg;
    public int record_id;
}
