/*
 * A jump operation: icon, operation type, redirect URL and name. It also carries optional grade,
 * volume, source and book type values, each defaulting to -1 unless assigned.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * 跳转操作实体
 *
 * 
 */
public class JumpOpEntity implements Serializable {
	public String icon_url;
	public int op_type;
	public String redirect_url;
	public String op_name;
	/** 年级 */
	public int grade_id = -1;
	/** 册子 */
	public int volume_id = -1;
	/** 教材来源 */
	public int source_id = -1;
	/** 书籍类型 */
	public int book_type = -1;
}
