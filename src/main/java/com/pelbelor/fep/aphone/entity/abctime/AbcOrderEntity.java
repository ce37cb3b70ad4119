/*
 * Holds an order's id, status, URL and a map of parameters whose values are typed only as Object.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;
import java.util.HashMap;

public class AbcOrderEntity implements Serializable
{
    public String order_url;//返回第三方订单ID
    public int id;
    public HashMap<String, Object> order_params_map;
    public int order_status;
}
