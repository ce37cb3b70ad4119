/*
 * Reports the outcome of a purchase: a result flag, the product, the category, the expiry text,
 * and the beneficiary's name and phone.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;

public class AbcOrderStatusEntity implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String expiration_time_str;//16位时间字符串
    public String product_name;

    /**1:成功,0:失败**/
    public int result;
    public int cat_id;
    public String benefit_phone;
    public String benefit_user_name;
}
