/*
 * Serializable order status record with getter and setter pairs for status, internal order number
 * and gold.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

public class OrderStatusEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The int starts at 0, which the mapping in the comment reads as unpaid, until a setter or a
     * deserializer fills it.
     */
    private int status;      //订单状态(0:未支付,1:已支付,2:支付失败,3:订单过期)
    private String internal_order_no;
    private int gold;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getInternal_order_no() {
        return internal_order_no;
    }

    public void setInternal_order_no(String internal_order_no) {
        this.internal_order_no = internal_order_no;
    }

    public int getGold() {
        return gold;
    }

    public void setGold(int gold) {
        this.gold = gold;
    }
}
