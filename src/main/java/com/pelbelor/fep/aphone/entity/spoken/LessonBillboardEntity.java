/*
 * Lesson leaderboard holding a rank_list of entries alongside the viewer's own name, avatar,
 * score, sort position, recordings and praise count.
 */
package com.pelbelor.fep.aphone.entity.spoken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LessonBillboardEntity implements Serializable {
    public int pk_count;
    public String test_time_str;
    public String user_name;
    public String avatar_url;
    public List<LessonBillobardItemEntity> rank_list;

    //显示我的成绩
    public int score;
    public long uid;
    public int sort;
    public int oral_test_id;
    public ArrayList<String> audio_url;
    public ArrayList<Integer> audio_span_time;
    public int praise_count;
}
