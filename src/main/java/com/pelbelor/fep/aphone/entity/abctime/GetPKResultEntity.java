/*
 * Holds a two-user contest on one book. Each pk_ field has a be_pk_ twin for the other user,
 * covering id, name, avatar, word answers, sentence results and score, and if_pk_win gives the
 * outcome.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;
import java.util.ArrayList;

public class GetPKResultEntity implements Serializable
{

    public int record_id;
    public int pk_user_id;
    public String pk_user_name;
    public String pk_user_avatar;
    public int be_pk_user_id;
    public String be_pk_user_name;
    public String be_pk_user_avatar;
    public int book_id;
    public ArrayList<WordResultEntity> pk_user_quiz_answer;
    public ArrayList<WordResultEntity> be_pk_user_quiz_answer;
    public ArrayList<SentenceResultEntity> pk_user_sentence_result;
    public ArrayList<SentenceResultEntity> be_pk_user_sentence_result;
    public int pk_score;
    public int be_pk_score;
    public int if_pk_win;

}
