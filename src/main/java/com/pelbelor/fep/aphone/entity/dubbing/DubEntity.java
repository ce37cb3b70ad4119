/*
 * Stores one dub sentence: two texts, start and end times, three scores, and the audio, score and
 * JSON kept from an earlier recording. The _id field is the xUtils database key.
 */
package com.pelbelor.fep.aphone.entity.dubbing;

import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;

/**
 * 描述: 每个子句的数据
 */
public class DubEntity implements Serializable {
    @Id
    public int _id;

    public String english_text;
    public String cn_text;

    /**
     * Defaults to -1, distinct from a real count of zero.
     */
    public int starCount = -1;// 星星数，推模块需要

    public int startTime;
    public int endTime;
    public int integrity;// 完整度
    public int pronunciation;// 发音准确度
    public int fluency;
    public int material_id;

    public String last_audio_url;//用来拼接播放本地的音频，或者录音是录入空文件
    public String last_audio_path;//以前录制的音频路径，用来播放原来的音频
    public int last_audio_span_time;
    /**
     * Also -1 until set, keeping it apart from a score of zero.
     */
    public int last_score = -1;
    public String last_yun_json;//以前录制的云平台json，用来提交云服务器

    public String getEnglish_text() {
        return english_text;
    }

    public void setEnglish_text(String english_text) {
        this.english_text = english_text;
    }

    public String getCn_text() {
        return cn_text;
    }

    public void setCn_text(String cn_text) {
        this.cn_text = cn_text;
    }
}
