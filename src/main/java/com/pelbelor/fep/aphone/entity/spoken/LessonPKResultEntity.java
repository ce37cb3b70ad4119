/*
 * PK outcome record for a lesson, stored locally under a package-private _id key. It carries both
 * players' scores and gold, per-sentence text, audio and score arrays, an audio_urls string beside
 * the audio_url array, and a submit_retry_count counter.
 */
package com.pelbelor.fep.aphone.entity.spoken;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;
import java.util.ArrayList;

public class LessonPKResultEntity implements Serializable
{
    @Id
    int _id;
    public int lesson_id;
    public String lesson_title;
    public String lesson_img;
    public int star;
    //1平分 3 负 5 胜
    public int type;
    public int if_win;

    /**
     * Gson reads and writes this field under the JSON key record_id.
     */
    @SerializedName("record_id")
    public int pk_id;
    public int pk_perfect_gold;
    public int pk_get_gold;
    public int pk_score;
    public String pk_avatar_url;
    public String pk_user_name;

    public int be_pk_perfect_gold;
    public int be_pk_get_gold;
    public int be_pk_score;
    //总得分
    public int total_score;

    public String be_pk_avatar_url;
    public String be_pk_user_name;
    public String[] en_text;
    public String[] ch_text;
    public String audio_urls;
    public String[] audio_url;
    public int[] audio_span_times;
    public float[] sentence_score;
    public ArrayList<float[]> word_score;
    public String result_jsons;
    public String user_name;
    public String user_head_url;

    public String audio_span_timeStr;
    public String add_time;

    public int submit_retry_count;



}
