package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class PublishExerciseEntity implements Serializable {
    public String publish_name;  //   出版社名称
    public int business_id;  //  业务类型
    public int status;  //  状态 是否可订购 0：未开通；1：已开通
    /**
     * The list stays null until assigned, so check for null before iterating.
     */
    public ArrayList<ExerciseBookInfo> exercise_book_list;  //  练习册列表

    /**
     * 练习册信息
     */
    public static class ExerciseBookInfo implements Serializable {
        public String exercise_name;  //   练习册名称
        public int exercise_type;  //练习册类型 1：课堂同步优选； 2：习题宝典； 3：分层提分斩; 4: 自选提分练
    }
}
