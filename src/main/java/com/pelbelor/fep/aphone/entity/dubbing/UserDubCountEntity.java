/*
 * Carries one dub record count, starting at zero until assigned.
 */
package com.pelbelor.fep.aphone.entity.dubbing;

import java.io.Serializable;

public class UserDubCountEntity implements Serializable {
	public int dub_record_count =0;//	配音总数
}
