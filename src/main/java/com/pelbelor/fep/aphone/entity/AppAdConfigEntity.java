/*
 * Describes one ad configuration, keyed by its type. It holds the last display time, the display
 * interval, and arrays of image URLs, jump operations, redirect URLs and operation types.
 */
package com.pelbelor.fep.aphone.entity;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;

import java.io.Serializable;

/**
 * 广告类型实体
 */
public class AppAdConfigEntity implements Serializable {
	/** 广告类型 */
	@Id
	@NoAutoIncrement
	public int type;
	/** 上次显示时间 */
	public int last_show_time;
	/** 显示间隔时间 */
	public int interval_time;
	/** 广告图url数组 */
	public String[] image_urls;
	/** 广告操作 */
	public String[] jump_op;
	/** 广告跳转url数组 */
	public String[] redirect_url_list;
	/** 广告操作类型 */
	public int[] ad_op_type;

	/**
	 * A text field carried with the configuration. Nothing in this class reads it.
	 */
	public String content;
}
