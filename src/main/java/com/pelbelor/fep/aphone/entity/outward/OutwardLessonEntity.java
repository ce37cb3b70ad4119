/*
 * Lesson record kept in local storage and passed between components, with progress counts, artwork
 * URLs and names; isLock and index are @Transient, so they stay out of the table.
 */
package com.pelbelor.fep.aphone.entity.outward;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;
import com.pelbelor.fep.aphone.OwnApplicationLike;

import java.io.Serializable;

public class OutwardLessonEntity implements Serializable
{
    @Id
    public int _id;
    /**
     * Filled from the signed-in user's id each time an instance is constructed.
     */
    public long user_id = OwnApplicationLike.getUserId();

    public int lesson_id;
    public int finish_period_count;
    public int total_period_count;
    public String lesson_lock_icon_url;
    public String lesson_unlock_icon_url;
    public String lesson_english_name;
    public String lesson_chinese_name;
    public String lesson_color;
    public String lesson_scene_img_url;
    public int source_type;
    @Transient
    public boolean isLock;

    @Transient
    public int index;

}
