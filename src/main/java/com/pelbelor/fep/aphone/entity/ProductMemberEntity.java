/*
 * Membership product: id, name, price, member type, monthly price, month count and a cooperation
 * product id.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

public class ProductMemberEntity implements Serializable {
    public int id;
    public String name;
    public int price;
    public int member_type;
    public int every_month_price;
    public int month;
    public String cooperation_product_id;
}
