/*
 * PK count for a lesson with arrays of user names and avatar URLs.
 */
package com.pelbelor.fep.aphone.entity.spoken;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;

import java.io.Serializable;

public class LessonCountRankEntity implements Serializable
{
    @Id
    @NoAutoIncrement
    public int lesson_id;
    public int pk_count;
    public String[] user_name_list;
    public String[] user_head_url_list;
}
