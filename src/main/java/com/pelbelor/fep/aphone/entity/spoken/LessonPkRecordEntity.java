/*
 * PK history summary: total matches and wins, plus one PkRecordItem per past match with lesson
 * location, pk user, result and gold gained.
 */
package com.pelbelor.fep.aphone.entity.spoken;

import java.io.Serializable;
import java.util.List;

public class LessonPkRecordEntity implements Serializable
{
    public int total_pk_count;
    public int total_win;
    public List<PkRecordItem> history_list;

    /**
     * Static nested class, so items can be created and deserialized without an enclosing record.
     */
    public static class PkRecordItem implements Serializable
    {
        public int grade_id;
        public int volum_id;
        public int book_type;
        public int lesson_id;
        public int pk_type;

        public int pk_id;
        public long pk_uid;
        public String pk_name;

        //1 平分 3 负 5 胜
        public int type;
        public int if_win;
        public String lesson_name;
        public String unit_name;

        public String pk_time_str;
        public int get_gold;

    }
}
