/*
 * Session record with start and end seconds and the owning user id; attachChildren fills page_data
 * so one upload nests pages and events under it.
 */
package com.pelbelor.fep.aphone.statistics;

import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;
import java.util.List;

/**
 * 学习数据session结构模型
 */
public class StatisticsSessionEn implements Serializable {
	// 本地字段，数据库id
	@Id
	public transient int session_id;

	public List<StatisticsPageEn> page_data;
	public int s_t;//功能点击开始时间
	public int e_t;//功能点击结束时间
	/**
	 * Stays 0 when no user was logged in, which keeps the session out of uploads.
	 */
	public long u_id;// 所属用户

}
