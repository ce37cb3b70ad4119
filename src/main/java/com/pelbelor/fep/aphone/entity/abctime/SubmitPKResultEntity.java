/*
 * Holds the outcome of one contest round on one book: the opponent's id, name and avatar, the win
 * flag, the type, the score, and the word answers and sentence results behind it.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;
import java.util.ArrayList;

public class SubmitPKResultEntity implements Serializable
{

    public int record_id;
    public int if_win;
    public int be_pk_user_id;
    public String be_pk_user_avatar;
    public String be_pk_user_name;
    public int book_id;
    public int type;//pk类型 2是句子PK,1是单词PK，0 普通读
    public int score;//得分
    public ArrayList<WordResultEntity> quiz_answer;
    public ArrayList<SentenceResultEntity> sentence_result;

}
