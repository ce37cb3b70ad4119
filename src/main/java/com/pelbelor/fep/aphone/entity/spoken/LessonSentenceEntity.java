/*
 * Stored sentence of a spoken lesson per user: English and Chinese text, standard audio, and the
 * last attempt's score, audio URL, local path and JSON strings.
 */
package com.pelbelor.fep.aphone.entity.spoken;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

public class LessonSentenceEntity implements Serializable {
    @Id
    public int _id;

    public long uid;
    public int lesson_id;
    public int sentence_id;
    public String english_text;
    public String chinese_text;
    public String avatar_url;
    public String remark_text;
    public String last_yun_json;
    public String yun_audio_id;
    public int last_score;
    public int last_audio_span_time;
    public String last_audio_url;
    public String last_audio_path;
    public long standard_audio_id;
    public String standard_audio_url;
    public String yun_audio_json;
    /**
     * The annotation before the doc comment still applies, so parseScore is never written to the
     * table.
     */
    @Transient
    /**表示上一次评分结果是否有解析*/
    public int parseScore;

}
