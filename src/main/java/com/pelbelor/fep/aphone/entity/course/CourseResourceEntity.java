/*
 * Holds the resources of one course module: id strings for materials, words and questions, gold
 * and score values, ordering and lock fields, and the material and question lists themselves.
 */
package com.pelbelor.fep.aphone.entity.course;

import com.pelbelor.fep.aphone.entity.question.QInfoEntity;

import java.io.Serializable;
import java.util.List;

/**
 * 描述: 课程各个模块资源实体类
 */
public class CourseResourceEntity implements Serializable {
    /**
     * These are plain strings; nothing in this class parses them.
     */
    public String material_ids;
    public String word_ids;
    public String question_guids;

    public int gold;
    public int get_gold;//获得的试玩币
    public int score;

    public String title;
    public int source;//source=3C素材，source=2手机
    public int lock;//锁按钮，1开启 2关闭

    public int course_type;//1普通课程 2单元复习
    public int catalog_id;//课程id
    public int index;//课程所在的顺序
    public int sort;//课程顺序
    public int module_id;//课程的模块id
    public boolean is_course_dub;//是否是课程配音

    public int oral_coefficient;//总分，后台提供的口语成绩乘以系数后为总分

    public int standard_score;//标准分，一个标准值
    /**
     * Defaults to -1 rather than 0 until assigned.
     */
    public int dub_id = -1;//配音id
    public List<MaterialEntity> content;

    public List<QInfoEntity> qInfoEntities;

    public int homework_item_type;
    public int homework_id;
    public int spend_time;
}
