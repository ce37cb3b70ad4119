/*
 * Records one answered quiz question: the question id, the chosen option, whether it was right and
 * the time taken.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;

public class ABCTimeQuizAnswerEntity implements Serializable
{
    public int quiz_id;
    public int user_answer;
    public int is_right;
    public int use_time;
}
