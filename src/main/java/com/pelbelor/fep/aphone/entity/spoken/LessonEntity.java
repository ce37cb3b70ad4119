/*
 * Spoken lesson record whose grade, volume and book type default to the signed-in user's info at
 * construction; sort and isLock stay out of the table.
 */
package com.pelbelor.fep.aphone.entity.spoken;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;
import com.pelbelor.fep.aphone.OwnApplicationLike;

import java.io.Serializable;

public class LessonEntity implements Serializable {
    @Id
    public int _id;

    public long uid;
    public int lesson_id;
    @Transient
    public int sort;
    public String name;
    public String image_url;
    public String remark;
    public int star;
    /**
     * Reads OwnApplicationLike.getUserInfo() on every construction; business_id below defaults to
     * 12.
     */
    public int grade_id = OwnApplicationLike.getUserInfo().grade_id;
    public int volume = OwnApplicationLike.getUserInfo().volume;
    public int business_id = 12;
    public int book_type = OwnApplicationLike.getUserInfo().book_type;
    @Transient
    //是否应该被锁定
    public boolean isLock = false;


}
