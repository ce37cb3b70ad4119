package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/** <p>作业每个项目的详情</p> */
public class HomeworkItemDetailEntity implements Serializable {

    // 课程id
    public int lesson_id;
    // 目录名字(中文)
    public String catalog_zh_name;
    // 目录名字(英文)
    public String catalog_en_name;
    // 课程名字
    public String lesson_name;
    // 分数
    public int score;
    // 用时
    public int spend_time;
    // 阅读次数
    public int read_count;
    /** 年级 ---=> 首页作业item【*跟读】 */
    public int grade_id;
    /** 册，上下---=>首页作业item【爱典 跟读】 */
    public int volume;
    /** 书ID---=>首页作业item【爱典】 */
    public int book_id;
    /** 书类型---=>首页作业item【爱典】 */
    public int book_type;
    /** 页码id */
    public int page_id;
    /** 目录ID */
    public int catalog_id;
    /** 跟读ID */
    public int dub_id;
    /** 爱典书ID */
    public int abc_book_id;
    /** 爱典书名 */
    public String abc_book_name;
}
