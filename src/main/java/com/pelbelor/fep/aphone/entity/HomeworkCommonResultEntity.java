/*
 * Result of one homework item: question GUIDs with matching remarks and right or wrong flags, the
 * item type, and the course resource it belongs to.
 */
package com.pelbelor.fep.aphone.entity;

import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;

import java.io.Serializable;
import java.util.List;

/** 单个作业结果实体 */
public class HomeworkCommonResultEntity implements Serializable {
	public List<String> question_guids;
	public List<String> remark;
	public List<Integer> if_right;
	public int homeworkItemType;
	public CourseResourceEntity entity;
}
