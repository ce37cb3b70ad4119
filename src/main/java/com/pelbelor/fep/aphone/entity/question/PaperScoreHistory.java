/*
 * One past score of a paper with the time it was added.
 */
package com.pelbelor.fep.aphone.entity.question;

import java.io.Serializable;

public class PaperScoreHistory implements Serializable
{
    public int score;
    public String add_time;
}
