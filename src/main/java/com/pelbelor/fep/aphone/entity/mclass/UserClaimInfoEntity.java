package com.pelbelor.fep.aphone.entity.mclass;

public class UserClaimInfoEntity {

	/**
	 * 0 means no claim is needed, and it is also the unfilled default.
	 */
	public int claim_state;// 认领状态 //家长认领状态：0：未认证家长，无需认领    1：认领中   2：已认领 3：无认领状态

}
