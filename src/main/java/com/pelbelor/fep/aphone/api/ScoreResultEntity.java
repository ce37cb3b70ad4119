/*
 * One score entry that Gson reads from JSON, where the record_id key maps to recordId. It is
 * Serializable, so it can be put into Intent extras.
 */
package com.pelbelor.fep.aphone.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 作业里一本绘本各项的最高分：type 1 读书、2 点读、3 闯关、4 单词PK、5 句子PK
 */
public class ScoreResultEntity implements Serializable {
    public int type;
    public int score;
    @SerializedName("record_id")
    public int recordId;
}
