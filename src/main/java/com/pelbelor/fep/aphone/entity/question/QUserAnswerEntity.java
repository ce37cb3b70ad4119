/*
 * User answer record for one question, stored under the _id key. The three nested classes each
 * model one element of the user_answer JSON shapes listed below, with field names matching those
 * keys.
 */
package com.pelbelor.fep.aphone.entity.question;

import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;

import zhl.common.utils.JsonHp;

/**
 * 用户答案实体类(局部属性与答题中的每种题型数据相对应)
 */
public class QUserAnswerEntity implements Serializable
{
    /**
     * Primary key; this field and group_name also carry JsonHp.GsonSkip.
     */
    @Id
    @JsonHp.GsonSkip
    public int _id;
    @JsonHp.GsonSkip
    public String group_name; //单词分组名
    public int word_id;//单词id
    public String word_content;  //单词内容
    public String question_guid; //题id
    public String parent_guid; //父题id
    /**
     * Typed as Object, so it can hold any answer value.
     */
    public Object answer;
    public int degree;
    public int if_right;
    public boolean can_submit;

    /**
     * user_answer String:服务器要求答案保存的结构
     * 选择式：[{"oid":11,"result":1},{"oid":12,"result":1},{"oid":13,"result":0}]
     * 组合式：[{"oid":11,"match":44},{"oid":12,"match":55},{"oid":13,"match":66}]
     * 填空式：[{"oid":11,"input_text":"a"},{"oid":12,"input_text":"b"},{"oid":13,"input_text":"c"}]
     */
    public String user_answer;

    /**
     * Matches the {oid, result} elements of the first format above.
     */
    public static class JudgeAnswer implements Serializable
    {
        public int oid;
        public int result;
    }

    public static class GapFillingAnswer implements Serializable
    {
        public int oid;
        public String input_text;
    }

    public static class TargetAnswer implements Serializable
    {
        public int oid;
        public int match;
    }
}
