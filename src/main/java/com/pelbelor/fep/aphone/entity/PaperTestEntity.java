/*
 * Test paper summary: id, name, full score, required time, grade, participant count and a price
 * string.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * 试卷测试对象
 */

public class PaperTestEntity implements Serializable {

    public int id;
    public int score;//满分
    public int must_finish_time;//考试时间
    public int grade_id;
    public int do_count;//做题人数
    public String name;
    public String price_str;
}
