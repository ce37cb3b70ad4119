/*
 * Describes one unit with source, volume, grade, two content texts, an image URL and its list of
 * courses.
 */
package com.pelbelor.fep.aphone.entity.course;

import java.io.Serializable;
import java.util.List;

/**
 * 描述: 所有单元列表,对照表
 */
public class UnitListEntity implements Serializable {
    public String source;

    public int volume;
    public int grade;
    public String english_content;
    public String chinese_content;
    public String image_url;

    public List<CourseEntity> course_info;

}
