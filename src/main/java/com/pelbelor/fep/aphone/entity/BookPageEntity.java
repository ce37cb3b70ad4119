package com.pelbelor.fep.aphone.entity;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;

import java.io.Serializable;
import java.util.List;

/**
 * 课本页面实体
 */
public class BookPageEntity implements Serializable {
    /**
     * 服务器ID
     */
    @Id
    @NoAutoIncrement
    public int id;
    /**
     * 页序码(自然码)
     */
    public int natural_code;
    /**
     * 页号(手工码)
     */
    public String manual_code;
    /**
     * 业务类型（12语文）
     */
    public int business_id;
    /**
     * 年级
     */
    public int grade_id;
    /**
     * 册子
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
     * 课文数字ID 本地 ID
     */
    public int book_id;
    /**
     * 图片ID
     */
    public long image;
    /**
     * 图片原宽
     */
    public int width;
    /**
     * 图片原高
     */
    public int height;
    /**
     * 页面点读或选读区域数据
     */
    public List<BookPageDataEntity> click_data;

}
