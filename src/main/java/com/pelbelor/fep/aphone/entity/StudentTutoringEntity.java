package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * 学生托管信息实体
 */
public class StudentTutoringEntity implements Serializable {
    public int organization_id;//  机构id
    public String organization_name;//  机构名称
    public int class_id;//  班级id
    public int class_no;// 班级编号
    public String class_name;//  班级名称
    /**
     * teacher_uid is a long while admin_user_id is an int, so keep each type when mapping ids.
     */
    public long teacher_uid;//  老师用户id
    public String teacher_name;//  老师名称
    public int admin_user_id;//  客服用户id
    public String admin_user_name;// 客服名称
    public int tutoring_course_id;//托管课程id
    public String tutoring_course_name;//  托管课程名称
    public int grade_id; //  班级所属年级id

}
