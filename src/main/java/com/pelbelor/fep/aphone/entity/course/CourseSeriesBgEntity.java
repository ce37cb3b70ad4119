package com.pelbelor.fep.aphone.entity.course;

import java.util.List;

/**
 * 课程背景图
 */
public class CourseSeriesBgEntity {
    /**
     * series_name : PEP
     * series_type : 0
     * resource_name : pep_book.png
     * bg_img_urls : null
     */

    public String series_name;
    public int series_type;
    public String resource_name;
    /**
     * May be null, as the sample above shows, so check before iterating.
     */
    public List<String> bg_img_urls;


}
