package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 首页作业实体
 *
 */
public class HomeworkEntity implements Serializable {

	/**
	 * 作业id
	 */
	public int homework_id;

	/**
	 * 作业开始时间
	 */
	public int begin_time;

	/**
	 * 作业结束时间
	 */
	public int end_time;

	/**
	 * 作业开始时间格式化
	 */
	public String begin_time_str;

	/**
	 * 作业结束时间格式化
	 */
	public String end_time_str;

	/**
	 * 作业（获得）金币
	 */
	public int gold;

	/**
	 * 作业类型
	 */
	public int homework_kind = 1;

	/**
	 * 作业老师提示
	 */
	public String teacher_tips;

	/** 老师评价 */
	public String teacher_comment;

	/**
	 * 老师评价列表
	 */
	public ArrayList<HomeworkTeacherCommentEntity> teacher_comment_list;

	/**
	 * 作业获得金币数
	 */
	public int get_gold;

	/**
	 * 作业奖励类金币提示(例:提交未完整，奖励金币减半)
	 */
	public String bouns_gold;

}
