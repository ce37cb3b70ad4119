/*
 * Page record holding start and end seconds, p_t (-1 for pages made by recordEventWithoutPage)
 * and, at upload time, its events in study_data.
 */
package com.pelbelor.fep.aphone.statistics;

import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;
import java.util.List;

/**
 * 学习数据页面模型
 */

public class StatisticsPageEn implements Serializable {
	// 本地字段，数据库id
	@Id
	public transient int page_id;

	public List<StatisticsEventEn> study_data;
	public int s_t;//开始时间
	public int e_t;//结束时间
	public int p_t;

	// 所属session id
	public transient int session_id;
}
