/*
 * Six school grades, each with a numeric code and a display label; fromCode looks a grade up by
 * its code.
 */
package com.pelbelor.fep.aphone.config;

/**
 * 年级（UserEntity.grade_id）
 */
public enum GradeLevel {
    GradeOne(1, "一年级"),
    GradeTwo(2, "二年级"),
    GradeThree(3, "三年级"),
    GradeFour(4, "四年级"),
    GradeFive(5, "五年级"),
    GradeSix(6, "六年级");

    private final int code;
    private final String label;

    GradeLevel(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns null for any code outside 1 to 6.
     */
    public static GradeLevel fromCode(int code) {
        for (GradeLevel grade : values()) {
            if (grade.code == code) {
                return grade;
            }
        }
        return null;
    }
}
