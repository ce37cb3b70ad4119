/*
 * Stored last-attempt result for one sentence of a lesson per user: score JSON, audio span time
 * and score URL, keyed by an auto _id.
 */
package com.pelbelor.fep.aphone.entity.spoken;

import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;

public class LessonEmSentenceEntity implements Serializable
{
    
    @Id
    public int _id;

    public int lesson_id;
    public long uid;
    public int sentence_id;
    public String last_score_json;
    public int last_audio_span_time;
    public String last_score_url;


}
