package com.pelbelor.fep.aphone.entity.mclass;

import java.io.Serializable;
import java.util.List;

/**
 * 描述: 学生单个配音 entity
 */
public class StudentRecordEntity implements Serializable {

	public String avatar_url;// 学生头像地址
    public String name;// 学生姓名
    public String grade_name;// 年级名称
    public String volumn;// 册次名称
    public String unit_name;// 单元名称
    public String add_time_str;// 评分时间
    public int total_score;// 总得分 
    /**
     * Holds one entry per sentence; index i here matches index i in audio_url.
     */
    public List<Integer> audio_span_times;// 每句的长度集合 
    public List<String> audio_url;// 每句配音地址集合
}
