/*
 * Stores one word or sentence contest locally through xUtils, and is also filled from JSON through
 * Gson. It holds both players' names, avatars, gold and scores, the texts and audio, and per-word
 * and per-sentence scores. It also keeps a retry count, star and win values, and the lesson the
 * contest belongs to.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;
import java.util.ArrayList;

public class WordsPKResultEntity implements Serializable
{

    @Id
    int _id;
    public String[] ch_text;
    public int submit_retry_count;
    public String add_time;
    /**
     * Gson reads and writes this field under the JSON key record_id, so renaming the Java field
     * leaves the JSON format unchanged.
     */
    @SerializedName("record_id")
    public int pk_id;
    public String[] en_text;
    public String[] audio_url;
    public String user_name;
    public String user_head_url;
    public String pk_user_name;
    public String pk_avatar_url;
    public int pk_perfect_gold;
    public int pk_get_gold;
    public int pk_score;
    public String be_pk_user_name;
    public String be_pk_avatar_url;
    public int be_pk_perfect_gold;
    public int be_pk_get_gold;
    public int be_pk_score;
    public int type;    //表示句子和单词
    /// <summary>
    /// 总得分
    /// </summary>
    public int total_score;
    /// <summary>
    /// 音频时间段
    /// </summary>
    public String audio_span_timeStr;
    
    public int[] audio_span_times;
    /// <summary>
    /// 单词得分?字符串或素组
    /// </summary>
    public ArrayList<float[]> word_score;

    public String audio_urls;//临时 异常存储用
    public String result_jsons;//临时 异常存储用
    /// <summary>
    /// 句子得分
    /// </summary>
    public float[] sentence_score;
    public int star;

    /// <summary>
    /// 是否胜利
    /// </summary>
    public int if_win;
    /// <summary>
    /// 课本的id或次的id
    /// </summary>
    public int lesson_id;
    /// <summary>
    /// 课本或次的封面图片地址
    /// </summary>
    public String lesson_img;
    /// <summary>
    /// 课本或次的标题
    /// </summary>
    public String lesson_title;

}
