/*
 * One answered word question: the question id, the chosen option, a correctness flag, the time
 * taken as a long, and two further flags.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;

public class WordResultEntity implements Serializable
{
    public int quiz_id;
    public int user_answer;
    public int if_right;
    public long use_time;
    public int isAnswer;
    public int isMeSel;
}
