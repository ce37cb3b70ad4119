/*
 * Collects what is sent after a reading or contest round: word answers, sentence results, own and
 * opponent scores, the win flag and the contest record id.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;
import java.util.ArrayList;

public class SubmitEntity implements Serializable
{

    public int book_id;
    public int if_win;
    public int pk_record_id;
    public ArrayList<WordResultEntity> user_answer;
    public int score;  //本次总得分
    public int be_pk_score;
    public int type;  //'2是句子PK,1是单词PK，0 普通读',
    public ArrayList<SentenceResultEntity> sentence_result;

}
