/*
 * Describes one learning material: its text, title, remark, degree, image, audio, video and
 * subtitle-file URLs, read count, and further ids for audio, video, book, business and lesson.
 */
package com.pelbelor.fep.aphone.entity.course;

import java.io.Serializable;

/**
 * 描述: 课程各个模块素材实体类
 */
public class MaterialEntity implements Serializable {
    public String material_content;
    public String material_title;
    public String remark;
    public int degree;
    public String image_url;
    public int material_id;
    public String audio_url;
    public String video_url;
    public String srt_url;
    public int read_count;

    //单元复习模块
    public int audio_id;
    public int video_id;
    public int book_id;

    public int business_id;
    public int lesson_id;

}
