package com.pelbelor.fep.aphone.entity.mclass;

import java.io.Serializable;
import java.util.List;

/**
 * 描述: 学生信息entity
 */

public class StudentInfoEntity implements Serializable {

	public String real_name;// 真名
	public String nick_name;// 昵称
	public String avatar_url;// 头像地址
	public String school_name;// 学校名称
	public String class_name;// 班级名称
	public long learn_time;// 学习时间
	public int gold;// 持有试玩币数量
	public int praise_count;// 点赞人数
	public int if_has_praise;//是否已经点赞 0 没有，1，已经点赞

	/**
	 * This uses the nested StudentInfoEntity.PriseUser, which has user_name, not the
	 * PirseUserInfoEntity one with real_name and user_id.
	 */
	public List<PriseUser> praise_user_list;//点赞用户

	public int pk_win_count;// pk胜利次数
	public int pk_lost_count;// pk输了次数
	public int pk_draw_count;// pk 平局

	public int if_admin_user;
	public static class PriseUser implements Serializable{

		public String user_name;
		public String avatar_url;
	}
}
