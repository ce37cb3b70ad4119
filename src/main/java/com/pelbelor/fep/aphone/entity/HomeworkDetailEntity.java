package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;
import java.util.List;

/** 作业详情实体 */
public class HomeworkDetailEntity implements Serializable {

	/** 作业id */
	public int homework_id;

	/** 作业开始时间 */
	public int begin_time;

	/** 作业结束时间 */
	public int end_time;
	
	/** 是否提交或订正 0 否， 1 是 */
	public int check_status;
	
	/** 作业开始时间格式化 */
	public String begin_time_str;

	/** 作业结束时间格式化 */
	public String end_time_str;

	/** 作业类型 */
	public int homework_kind;

	/** 作业老师提示 */
	public String teacher_tips;

	/** 老师点评 */
	public String teacher_comment;
	
	/** 作业类型名 */
	public String homework_kind_name;
	
	/** 作业获得金币数 */
	public int get_gold;
	
	/** 作业总金币数 */
	public int gold;

	/**	作业奖励类金币提示(例:提交未完整，奖励金币减半) */
	public String bouns_gold;
	
	/**
	 * 作业类型id
	 */
	public int business_id;

	/**
	 * 作业项列表
	 */
	public List<HomeworkItemEntity> homework_item_list;


}
