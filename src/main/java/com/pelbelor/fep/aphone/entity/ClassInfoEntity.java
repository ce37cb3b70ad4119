package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/** 班级详情实体 */
public class ClassInfoEntity implements Serializable {

	/** 班级ID */
	public int class_id;

	/** 邀请码 */
	public int class_no;

	/** 班级名称 */
	public String class_name;

	/** 所在校园 */
	public String school_name;

	/** 班级年级 */
	public int grade_id;

	/** 班级教师名字 */
	public String teacher_name;

	/** 班级学生数 */
	public int student_count;

	/** 申请信息 */
	public String applay_msg;

	/** 服务器申请人名字 */
	public String admin_user_name;

}
