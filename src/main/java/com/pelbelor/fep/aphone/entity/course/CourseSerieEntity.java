/*
 * Groups courses into a named series with an icon URL and type.
 */
package com.pelbelor.fep.aphone.entity.course;

import java.io.Serializable;
import java.util.List;

/**
 * 描述: 课程系列
 */
public class CourseSerieEntity implements Serializable {
    public String series_name;
    public String serirs_icon_url;
    public List<CourseEntity> course_info;
    public int series_type;
    /**
     * Starts at 0 until assigned.
     */
    public int randomPosition = 0;
}
