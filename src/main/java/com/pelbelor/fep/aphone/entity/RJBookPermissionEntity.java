package com.pelbelor.fep.aphone.entity;

/**
 * 【人教版相关权限】
 * 用户ID =PR01用户UserID
 模块=PR01
 Item =书籍简称+年级+学期+RJUserID
 权限内容（3~5个字段）=书籍+年级+学期+RJUserID+权限开始时间+权限结束时间
 结束时间=今天之前：（null：默认3天）
 有效期=11位时间戳（开始和结束时间）
 option=5
 */
public class RJBookPermissionEntity {
    public String book_id;//书籍简称
    public String book_name;//人教版年级和学期--人教PEP--济南版三年级上册
    public String item_name;//导入人教版单词
    public int grade_id;//年级 1-12
    public int volume;//学期 1上学期 2下学期
    public String rj_user_id;//人教版用户id
    /**
     * start_time and end_time are long so eleven-digit timestamps fit. An int stops at 2147483647,
     * which has ten digits.
     */
    public long start_time;//权限开始时间
    public long end_time; //权限结束时间

    /**
     * Leaves the strings null and the numbers zero.
     */
    public RJBookPermissionEntity() {
    }

    /**
     * Assigns every field, with the arguments in field order.
     */
    public RJBookPermissionEntity(String book_id, String book_name, String item_name, int grade_id, int volume, String rj_user_id,
                                  long start_time, long end_time) {
        this.book_id = book_id;
        this.book_name = book_name;
        this.item_name = item_name;
        this.grade_id = grade_id;
        this.volume = volume;
        this.rj_user_id = rj_user_id;
        this.start_time = start_time;
        this.end_time = end_time;
    }

}
