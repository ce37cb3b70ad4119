/*
 * Gold awarded by one claim and the total balance after that claim.
 */
package com.pelbelor.fep.aphone.entity;

/*
 * 领取奖励实体类
 */
public class AwardResultEntity {

    public int gold;        // 这次奖励到金币数
    public int total_gold;  // 领取奖励后的总金币数
}
