/*
 * Serializable payment order record with getter and setter pairs for the internal order number,
 * the third-party order number and the product price.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

public class UnionPayEntity implements Serializable {
    private String internal_order_no;  //自己订单号
    private String out_order_no;       //第三方订单号
    /**
     * An int, so the amount is a whole number in the server's unit; it stays 0 until set.
     */
    private int product_price; // 产品的支付金额

    public String getInternal_order_no() {
        return internal_order_no;
    }

    public void setInternal_order_no(String internal_order_no) {
        this.internal_order_no = internal_order_no;
    }

    public int getProduct_price() {
        return product_price;
    }

    public void setProduct_price(int product_price) {
        this.product_price = product_price;
    }

    public String getOut_order_no() {
        return out_order_no;
    }

    public void setOut_order_no(String out_order_no) {
        this.out_order_no = out_order_no;
    }
}
