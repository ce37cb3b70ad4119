package com.pelbelor.fep.aphone.entity;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;

import java.io.Serializable;

/**
 * 课本页面数据点读数据实体--一页对应多个
 */
public class BookPageDataEntity implements Serializable {

    /**
     * 选读为题目ID
     */
    @Id
    @NoAutoIncrement
    public int id;
    /**
     * 页面ID
     */
    public int page_id;
    /**
     * 排序
     */
    public int sort;
    /**
     * 英文标题
     */
    public String english_text;
    /**
     * 中文标题
     */
    public String chinese_text;
    /**
     * 最后录音文件绝对路径
     */
    public String last_audio_path;
    /**
     * 录音时间
     */
    public int audio_span_time;
    /**
     * 最后录音文件评分结果
     */
    public int last_audio_score;
    /**
     * 最后录音结果json，为点读评测结果json格式。可分析拿到返回需要的值
     */
    public String last_result_json;

    /**
     * 录音播放需要的语音的 音频id
     */
    public long audio_id;

    /**
     * 左
     */
    @SerializedName("x1")
    public float left;
    /**
     * 上
     */
    @SerializedName("y1")
    public float top;
    /**
     * 右
     */
    @SerializedName("x2")
    public float right;
    /**
     * 下
     */
    @SerializedName("y2")
    public float bottom;

    /** 课ID */
    public int lesson_id;


}
