/*
 * Bundles a finished quiz for one book: the answer list, total time, score and the homework it
 * belongs to.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;
import java.util.List;

public class ABCTimeQuizResultEntity implements Serializable
{
    public int book_id;
    public List<ABCTimeQuizAnswerEntity> user_answer;
    public int spend_time;
    public int score;
    public int homework_id;//0时为自主阅读 其它为班级作业id
    public int homework_item_type;//作业作业类型
}
