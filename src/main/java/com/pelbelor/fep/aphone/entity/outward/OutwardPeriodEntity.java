/*
 * Period record linked to its lesson by lesson_id, with text, group count and stars; isLock is
 * @Transient and kept out of the table.
 */
package com.pelbelor.fep.aphone.entity.outward;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;
import com.pelbelor.fep.aphone.OwnApplicationLike;

import java.io.Serializable;

public class OutwardPeriodEntity implements Serializable
{
    @Id
    public int id;
    /**
     * Set to the current user's id at construction.
     */
    public long uid = OwnApplicationLike.getUserId();
    public int lesson_id;
    public int period_id;
    public String title;
    public String content;
    public int total_group_count;
    public int star;
    public int type;
    @Transient
    public boolean isLock;

}
