/*
 * Describes one question group of a period: its word ids, knowledge text and question guids, which
 * guid_list groups under parent question guids.
 */
package com.pelbelor.fep.aphone.entity.outward;

import java.io.Serializable;
import java.util.ArrayList;

public class OutwardPeriodGroupEntity implements Serializable
{
    public int period_id;
    public int group_id;
    public int question_type;
    public int[] word_id;
    public String knowledge;
    public ArrayList<QuestionGuid> guid_list;

    public class QuestionGuid implements Serializable
    {
        public String parent_question_guid;
        public String[] question_guid;
    }

}
