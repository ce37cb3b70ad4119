/*
 * Holds one homework result for a book: per-sentence results and per-word answers side by side,
 * with the student, record id, type, time spent and score.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;
import java.util.ArrayList;

public class AbcHomeworkResultEntity implements Serializable
{
    public int book_id;
    public int homework_id;
    public int type;
    public int spend_time;
    public int homework_item_type;
    public ArrayList<SentenceResultEntity> sentence_result;
    public long student_id;//学生id
    public int record_id;
    public ArrayList<WordResultEntity> user_answer;
    public int score;


}
