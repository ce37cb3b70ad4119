/*
 * One leaderboard row: user, school, score and sort position, PK count, gold, recordings with
 * their span times, and praise data.
 */
package com.pelbelor.fep.aphone.entity.spoken;

import java.io.Serializable;
import java.util.ArrayList;

public class LessonBillobardItemEntity implements Serializable {
    public int id;
    public int lesson_id;
    public long uid;
    public String user_name;
    public int score;
    public String test_time_str;
    public int sort;
    public int pk_count;
    public String school_name;
    public String image_url;
    public int  gold_value;
    public ArrayList<String> audio_url;
    public ArrayList<Integer> audio_span_time;
    public int praise_count;
    public int if_can_pk;
    public int if_has_praise;
}
