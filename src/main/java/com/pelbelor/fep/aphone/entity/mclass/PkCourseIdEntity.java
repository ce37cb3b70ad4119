/*
 * Wraps a single course id in a serializable object.
 */
package com.pelbelor.fep.aphone.entity.mclass;

import java.io.Serializable;

/**
 * 描述: PKentity
 */
public class PkCourseIdEntity implements Serializable {
	public int course_id;
}
