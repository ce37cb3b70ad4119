/*
 * Paper progress record holding type, score, timing and last question position. Sub-question
 * positions sit in an in-memory @Transient map, exchanged as JSON through the
 * sub_question_index_string getter and setter.
 */
package com.pelbelor.fep.aphone.entity.question;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;
import com.pelbelor.fep.aphone.config.ExerciseType;

import java.io.Serializable;
import java.util.LinkedHashMap;

import zhl.common.utils.JsonHp;

public class PaperEntity implements Serializable
{
    @Id
    public int _id;

    public ExerciseType paper_type;
    public int business_id;
    public int expire_time;
    public int score;
    public int gold;

    public int spend_time;
    public int take_time;
    public int last_question_index;

    /**
     * In-memory only; defaults to 1 on every new instance.
     */
    @Transient
    public int is_new_homework = 1;
    @Transient
    public int homework_item_type;

    private String sub_question_index_string;
    @Transient
    public LinkedHashMap<Integer, String> sub_question_last_index = new LinkedHashMap<>();

    public PaperEntity()
    {
    }

    /**
     * @param paper_type  试卷类型
     */
    public PaperEntity(ExerciseType paper_type, int business_id, int score)
    {
        this.paper_type = paper_type;
        this.business_id = business_id;
        this.score = score;
    }


    /**
     * Serializes the live map rather than the stored private field, so changes to
     * sub_question_last_index show up here; an empty map yields "{}".
     */
    public String getSub_question_index_string()
    {
        String json = JsonHp.getGson().toJson(sub_question_last_index);
        return json;
    }

    /**
     * Empty or null input clears the existing map in place; otherwise the map is replaced by a new
     * one parsed from the JSON with key order kept, so {"3":"b"} gives key 3 mapped to "b".
     */
    public void setSub_question_index_string(String sub_question_index_string)
    {
        this.sub_question_index_string = sub_question_index_string;
        if (TextUtils.isEmpty(sub_question_index_string))
        {
            sub_question_last_index.clear();
        }
        else
        {
            TypeToken<?> type = new TypeToken<LinkedHashMap<Integer, String>>()
            {
            };
            sub_question_last_index = JsonHp.getGson().fromJson(sub_question_index_string, type.getType());
            System.out.println(sub_question_last_index.size() + "--------------------------------------------------------------------------------------------");
        }
    }
}
