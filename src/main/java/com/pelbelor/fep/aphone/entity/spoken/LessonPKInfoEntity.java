/*
 * PK match details: total score, both sides' ids, avatars, names and content, plus lists of audio
 * URLs, span times, sentence scores, per-word score arrays and English and Chinese text.
 */
package com.pelbelor.fep.aphone.entity.spoken;

import java.io.Serializable;
import java.util.List;

public class LessonPKInfoEntity implements Serializable
{
    public int total_score;
    public int pk_id;
    public long pk_uid;
    public String pk_avatar_url;
    public String pk_user_name;
    public String pk_content;
    public int be_pk_test_id;
    public long be_pk_uid;
    public String be_pk_avatar_url;
    public String be_pk_user_name;
    public String be_pk_content;
    public List<String> audio_url;
    public List<Integer> audio_span_times;
    public List<Float> sentence_score;
    public List<float[]> word_score;
    public List<String> ch_text;
    public List<String> en_text;
}
