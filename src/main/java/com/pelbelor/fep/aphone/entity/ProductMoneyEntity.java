/*
 * Gold coin product with an id, a name, a price in gold and a purchase product id.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * 金币产品信息
 */
public class ProductMoneyEntity implements Serializable {
    public int id;//产品id
    public int price;//金额（单位：金币）
    public String cooperation_product_id;//苹果内购id
    public String name;//产品名称
}
