/*
 * Describes one purchasable product with its category, length in months, discount and three
 * prices. It also carries a separate product id and discount used for members.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;

public class AbcPayProductEntity implements Serializable
{

    public int id;
    public String cooperation_product_id;//"com.talking.Bear.12.month",
    public String des;
    public int discount;
    public int expiration_time;
    public int month_count;
    public String cat_name;
    public int cat_id;
    public double price;
    public double show_price;
    public double member_price;
    public String member_cooperation_product_id;//"Com.Talking.Bearred.12.month",
    public int member_discount;
}
