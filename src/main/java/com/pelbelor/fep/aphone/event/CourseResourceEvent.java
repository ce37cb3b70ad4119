/*
 * Carries a single CourseResourceEntity, stored as passed in a public field.
 */
package com.pelbelor.fep.aphone.event;

import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;

public class CourseResourceEvent {
	
	
	public CourseResourceEntity resource;
	
	public CourseResourceEvent(CourseResourceEntity resource) {
		this.resource = resource;
	}
}
