/*
 * Serializable response for a super membership purchase, holding a single result flag.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

public class PurchaseMemberResult implements Serializable {
    public int result; // 1：购买超级会员成功；0：购买超级会员失败
}
