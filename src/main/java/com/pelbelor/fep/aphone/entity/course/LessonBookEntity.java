/*
 * Holds one cover image URL plus lesson, grade, volum, book, book type and page numbers.
 */
package com.pelbelor.fep.aphone.entity.course;

import java.io.Serializable;

/**
 * 描述: 上课本封面
 */
public class LessonBookEntity implements Serializable {
    public String image_url;
    public int lesson_id;
    public int grade_id;
    public int volum;
    public int book_id;
    public int book_type;
    public int page_id;
}
