/*
 * One teacher comment with optional audio: the text, the audio URL and the duration. Both strings
 * default to empty.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * <p> 老师评论_音频实体（老师每条记录评价不只是音频，所以加上老师评价内容）</p>
 *
 */
public class HomeworkTeacherCommentEntity implements Serializable {
    public String teacher_comment = "";
    public String audio_url = "";
    public int audio_duration;
}
