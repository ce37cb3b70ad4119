/*
 * One node in a textbook's table of contents. xUtils stores it using the server id as a key that
 * the database does not generate. parent_id links the node to its parent. Grade, volume, exercise
 * type, book and page codes locate it in the book.
 */
package com.pelbelor.fep.aphone.entity;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

import zhl.common.utils.JsonHp;

/**
 * 目录实体
 */
public class ContentEntity implements Serializable {

    /**
     * 目录ID
     */
    @Id
    @NoAutoIncrement
    public int id;

    /**
     * 父id
     */
    public int parent_id;

    /**
     * 年级
     */
    public int grade;

    /**
     * 页序码(自然码)
     */
    public int natural_code;

    /**
     * 业务类型（12语文）
     */
    public int business_id;

    /**
     * 册次
     */
    public int volume;

    /**
     * 类型 ABC(1 中文点读 2 英文点读 3 中文选读 4 英文选读) 其他(517 紫鹊桥读物)
     */
    public int exercise_type;

    /**
     * 教材所属类型（语文一种）
     */
    public int book_type;

    /**
     * 课文数字ID
     */
    public int book_id;

    /**
     * 页号(手工码)
     */
    public String manual_code;

    /**
     * 目录内容
     */
    public String content;

    @Transient
    @JsonHp.GsonSkip
    public int level;

}
