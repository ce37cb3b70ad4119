/*
 * Holds the signed order string from an Alipay order response, read through getSign.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * 支付宝下单返回：签好名的订单串，交给支付宝 PayTask
 */
public class AlipayEntity implements Serializable {
    private String sign;

    public String getSign() {
        return sign;
    }
}
