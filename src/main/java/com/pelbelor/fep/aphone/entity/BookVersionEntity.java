package com.pelbelor.fep.aphone.entity;

import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;

/**
 * 教材版本实体类
 */

public class BookVersionEntity implements Serializable {

	@Id
	private int id;

	/**
	 * 教材所属类型（语文一种）
	 */
	public int book_type;
	/**
	 * 教材年级
	 */
	public int grade_id;
	/**
	 * 教材册次
	 */
	public int volume;
	/**
	 * 类型 ABC(1 中文点读 2 英文点读 3 中文选读 4 英文选读) 其他(517 紫鹊桥读物)
	 */
	public int exercise_type;
	/**
	 * 教材点读最新版本号
	 */
	public int publish_version;
	/**
	 * 业务类型（12语文）
	 */
	public int business_id = 12;

}
