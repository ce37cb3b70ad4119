/*
 * Serializable user profile: identity, contact and password, school and class, sex and birthday,
 * province, city and area codes and names, the selected book, membership through UserMemberEntity,
 * an admin flag and name, and ABC reading course levels.
 */
package com.pelbelor.fep.aphone.entity;

import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookLevelEntity;

import java.io.Serializable;
import java.util.List;

public class UserEntity implements Serializable {

    private static final long serialVersionUID = 3259151408908544658L;
    public long user_id;
    public String nick_name;
    public String real_name;
    public String phone;
    public int grade_id;
    public String password;
    public String avatar_url;
    public long avatar_id;
    public int school_id;
    public String school_name;
    public String code;
    public String teacher_name;
    public String class_name;
    public int class_no;
    public int sex; //0 女 1 男
    public int age;
    public String birthday_str;
    public int birthday;//生日
    public String business_name;
    public String exercise_name;
    /**
     * Null until assigned, so code reading membership must check it first.
     */
    public UserMemberEntity memberInfo;
    public int message_id;
    public int volume;
    /**
     * exercise_type starts at 2 and book_type at 3 rather than 0, so a new instance already
     * carries these book choices until they are overwritten.
     */
    public int exercise_type = 2;
    public int book_type = 3;
    public int class_id;//  用户班级id
    public String signature;//签名
    public String apply_school_name;//  用户申请的学校名称
    public String apply_teacher_name;//  用户申请的老师名称
    public String apply_class_name;//  用户申请的班级
    public String province_code;//  省份代码
    public String province_name;//  省份名称
    public String city_name;//  城市名称
    public String area_code;//  区县代码
    public String city_code;// 城市代码
    public String area_name;//  区县名称
    public String constellation; //星座
    public int requestType = 0;
    public int if_admin_user; //  是否是客服  0：不是；1：是
    public String admin_name; //  如果是客服，客服name
    /**
     * Null until assigned, like memberInfo.
     */
    public List<ABCTimeBookLevelEntity> abcMemberInfo;//ABC阅读课程信息
}
