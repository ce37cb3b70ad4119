/*
 * Pairs a date string with a list of PriseUser entries, each holding a name, avatar URL and user
 * id.
 */
package com.pelbelor.fep.aphone.entity.mclass;

import java.io.Serializable;
import java.util.List;

/**
 * 描述: 点赞用户列表
 */
public class PirseUserInfoEntity implements Serializable {
	public String date_str;

	public List<PriseUser> praise_info_list;

	public static class PriseUser implements Serializable {

		public String real_name;// 姓名
		public String avatar_url;// 头像
		public long user_id;
	}
}
