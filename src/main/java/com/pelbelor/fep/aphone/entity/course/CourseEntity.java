/*
 * Holds one course: its catalog entries plus title, id, lock, sort and icon.
 */
package com.pelbelor.fep.aphone.entity.course;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述: 课程
 */

public class CourseEntity implements  Serializable{
	private static final long serialVersionUID = 1L;
	public List<CourseCatalogEntity> course_catalog_list;
	public String title;

	public int course_id;
	public int lock;
	public int sort;
	public String icon;

	/**
	 * Starts the list empty so entries can be added without a null check.
	 */
	public CourseEntity() {
		course_catalog_list = new ArrayList<>();
	}

}
