package com.pelbelor.fep.aphone.entity.dubbing;

import java.io.Serializable;

/**
 * One row of a dubbing ranking; sort holds the rank position.
 */
public class DubRankingEntity implements Serializable{
	public int sort; //排名
	public int add_uid;//用户id
	public int dub_id;//	配音id（没返回）
	public String user_name;//用户姓名
	public String avatar_url;//	头像地址
	public String add_time_str;//			添加时间
	public int if_praise;// 是否点赞（ 如果有uid则返回 1:关注了 2:没有关注
	public int praise_count; //点赞的数量
}
