package com.pelbelor.fep.aphone.entity.me;

/**
* 学生信息完善进度
*/
public class StudentInfoProcessEntity {
    /**
     * 生日是否完善
     */
    public int birthday_completed;
    /**
     * 中文名字是否完善
     */
    public int chinese_name_completed;
    /**
     * 英文名字是否完善
     */
    public int english_name_completed;
    /**
     * 标签是否完善
     */
    public int interest_tag_completed;
    /**
     * 性别是否完善
     */
    public int sex_completed;
    /**
     * 整体进度
     */
    public int update_info_process;
}
