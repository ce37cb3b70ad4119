/*
 * Click event record: e_id, e_t and a_t are its data, while the transient ids only link it locally
 * to its page and session rows.
 */
package com.pelbelor.fep.aphone.statistics;

import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;

/**
 * 学习数据事件模型
 */

public class StatisticsEventEn implements Serializable {
	// 本地字段，数据库id
	@Id
	public transient int id;

	public int e_id; //当前item的id
	public int e_t;
	public int a_t;//操作时间

	// 本地字段，所属页面id
	public transient int page_id;
	// 本地字段，所属session id
	public transient int session_id;
}
