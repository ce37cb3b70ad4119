/*
 * Submission payload for a period, with question_guids, if_right and remark as separate lists
 * beside one star value.
 */
package com.pelbelor.fep.aphone.entity.outward;

import java.io.Serializable;
import java.util.List;

public class OutwardQSubmitEntity implements Serializable
{
    public int lesson_id;
    public int period_id;
    public List<String> question_guids;
    public List<Integer> if_right;
    public List<String> remark;
    public int star;


}
