/*
 * Serializable state of one reading task: where it sits by module, lesson and page, its read
 * counters, time spent, score and stars, homework links, book, grade and term, and the user's
 * per-sentence results as LessonSentenceEntity items.
 */
package com.pelbelor.fep.aphone.entity;

import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;

import java.io.Serializable;
import java.util.List;

public class ReadTextEntity implements Serializable {
    public String name;
    public int module_id;
    public int lesson_id;
    public int page_id;
    public int read_count;
    public int has_read_count;
    public int current_read_count;
    public int spend_time;
    public int score;
    public int star;
    public int read_type;
    public int homework_id;//作业id，如果模块id=100 表示学练宝典，返回的内容此id是否为空都可以进入相应模块
    public int homework_item_type;//作业项类型,如果模块id=100 表示学练宝典，返回的内容此类型为0
    public int is_new_homework;//是否是智能作业 1是 0不是
    public int if_finished;//是否已完成
    public List<LessonSentenceEntity> user_sentence_data;
    public int grade_id;
    public int book_id;
    public int book_type;
    public int term;
    public int oral_coefficient;
    public String page_image_url;
}
