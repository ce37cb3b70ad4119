/*
 * Spoken lesson result: share id, stars, last score with its JSON, URLs and span times as strings,
 * and per-sentence LessonEmSentenceEntity results.
 */
package com.pelbelor.fep.aphone.entity.spoken;

import java.io.Serializable;
import java.util.List;

public class LessonResultEntity implements Serializable {
    public long uid;
    public int share_id;
    public int lesson_id;
    public int star;

    public int last_score;
    public String last_score_jsons;
    public String last_score_urls;
    public String audio_span_times;

    public List<LessonEmSentenceEntity> em_sentence_results;

}
