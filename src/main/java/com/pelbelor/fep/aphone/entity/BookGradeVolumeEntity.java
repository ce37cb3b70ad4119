/*
 * Describes one textbook business line: its name, its book type, the grade and volume pairs it
 * offers and the exercise types it has. GradeInfo.getGradeName turns a grade and volume pair into
 * a Chinese display label, but only for entries whose status is 1.
 */
package com.pelbelor.fep.aphone.entity;

import java.util.List;

/**
 * 教材年级册次文件类型
 *
 */
public class BookGradeVolumeEntity {


    /**
     * 业务名称 语感/部编版/外研版/北师/绘本
     */
    public String business_name;
    /**
     * ABC书籍类型： 1 中文 2 英文
     */
    public int book_type;
    /**
     * ABC书籍名称
     */
    public String book_type_name;


    /**
     * The grade and volume combinations for this book. Each entry's status decides whether
     * getGradeName returns a label or an empty string.
     */
    public List<GradeInfo> grade_list;

    /**
     * Exercise types offered for this book, each with a type code and a display name.
     */
    public List<ExerciseInfo> exercise_list;



    /**
     * One grade and volume entry with its availability status.
     */
    public static class GradeInfo {
        /**
         * 年级
         */
        public int grade_id;
        /**
         * 册子
         */
        public int volume;
        /**
         * 状态。 1可用
         */
        public int status;



        /**
         * Returns an empty string unless status is 1. Otherwise it returns the grade name for
         * grades 1 to 6, followed by the volume suffix. For example, status 1, grade_id 3 and
         * volume 2 give "三年级下册". A grade outside 1 to 6 matches no case, so only the suffix is
         * returned, such as "上册".
         */
        public String getGradeName() {
            String grade = "";
            if (status == 1) {
                switch (grade_id) {
                    case 1:
                        grade = "一年级";
                        break;
                    case 2:
                        grade = "二年级";
                        break;
                    case 3:
                        grade = "三年级";
                        break;
                    case 4:
                        grade = "四年级";
                        break;
                    case 5:
                        grade = "五年级";
                        break;
                    case 6:
                        grade = "六年级";
                        break;
                }
                // Only volume 1 maps to 上册. Every other value, including 0, becomes 下册.
                grade += volume == 1 ? "上册" : "下册";
            }
            return grade;
        }
    }

    /**
     * One exercise type code paired with its display name.
     */
    public static class ExerciseInfo {
        /**
         * 练习类型： ABC(1 中文点读 2 英文点读 3 中文选读 4 英文选读)
         * 其他(517 紫鹊桥读物)
         */
        public int exercise_type;
        /**
         * 练习类型名称
         */
        public String exercise_type_name;

    }

}
