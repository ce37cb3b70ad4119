package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;
import java.util.List;

/** 作业每个项目的内容 */
public class HomeworkItemEntity implements Serializable {

/* 作业item全部内容 注：注释类型 x 不代表不用，而是这个单独作业项目不用 */

    /** 作业item的类型 */
    public int item_type_id;

    /**
     * 在线作业练习分类 1--线上 2--线下
     */
    public int online_type;

    /**
     * tts资源类型
     */
    public int resource_type;

    /** 分数 */
    public int score;

    /** 用时 */
    public int spend_time;

    /** 作业item的类型名 */
    public String item_type_name;

    /** 课程类型 */
    public int course_type;

    /**
     * <p>
     * 处理的内容类型(公共)
     * <p>
     * 1--首页进入 文本朗读(听写)---直接播放tts，message_id--->
     * 2--【资源包与课文】首页进入 从资源包获取文本处理
     * 3--首页进入-只有单词
     * 4--首页进入 语音识别后文本处理
     */
    public int deal_type;

    /** --响应-- 目录(章节)IDS--多个(麦学练--单课下载)(文本处理类型 1 2 3 4---都有) */
    public Integer[] catalog_ids;

    /** 课程ids x */
    public Integer[] lesson_ids;

    /** 课程朗读次数 x */
    public Integer[] read_lessons_count;

    /** --响应-- 题目ids */
    public Object[] question_guids;

    /** --响应-- --文本朗读(文本处理类型 1---有)【这里是解析过的数据】 */
    public String homework_content;

    /** --响应-- 白字前台预览的word_ids */
    public Integer[] word_ids;

    /** 作业类型 x */
    public int homework_kind = 1;

    /** 目录展示方式 x */
    public int catalog_show_type;

    /* 作业项中，不同作业项目组iD 的内容 */

    /** 每个项目的详情ITEM */
    public List<HomeworkItemDetailEntity> item_detail;

}
