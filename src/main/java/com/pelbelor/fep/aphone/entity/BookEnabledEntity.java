package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * 课本是否可用实体
 */
public class BookEnabledEntity implements Serializable {
    /**
     * 课本是否可用
     */
    public int status;
    /**
     * 语感/部编版/外研版/北师/绘本
     */
    public String business_name;
    /**
     * 年级
     */
    public int grade_id;
    /**
     * 册子
     */
    public int volume;

}
