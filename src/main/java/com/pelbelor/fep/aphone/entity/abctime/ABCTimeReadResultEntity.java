/*
 * Bundles a finished reading session for one book: a score for each sentence, the total score and
 * time, the session type and the homework it belongs to.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;
import java.util.List;

public class ABCTimeReadResultEntity implements Serializable
{
    public int book_id;
    public List<SentenceResultEntity> sentence_result;
    public int score;
    public int spend_time;
    public int type;  //// 1是单词PK,2是句子PK，0 普通读
    public int homework_id;//0时 为自主阅读 其它为班级作业id
    public int homework_item_type;//作业作业类型

}
