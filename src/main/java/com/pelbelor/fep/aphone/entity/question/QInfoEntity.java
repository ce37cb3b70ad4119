/*
 * Question record with raw content JSON, answers, analysis and source data. Parsed details and the
 * user's answer are built lazily and cached in @Transient fields that never reach the table, and
 * subQuestionList holds nested QInfoEntity items in memory. A static lookup turns model_id into a
 * display label.
 */
package com.pelbelor.fep.aphone.entity.question;

import com.lidroid.xutils.db.annotation.Transient;
import com.pelbelor.fep.aphone.util.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zhl.common.request.Response;

public class QInfoEntity implements Serializable
{
    public String question_guid;
    public int classify;

    public int model_id;
    @Transient
    public int oral_coefficient = -1;
    public String content;
    public String tag;
    public String remark;
    public String answer;
    public String user_answer;
    public String add_time;
    public String analysis;
    public int source_type;
    public int source_id;
    public int if_collection;
    public int degree_value;
    public String parent_guid;
    @Transient
    private QDetailEntity questionDetail;
    @Transient
    private QUserAnswerEntity userAnswer;

    @Transient
    public List<QInfoEntity> subQuestionList = new ArrayList<>();

    /**
     * 未知类型返回空字符串
     */
    public static String getQuesTypeName(int model_id)
    {
        String getQuesTypeName = "";
        switch (model_id)
        {
            case 1:
                getQuesTypeName = "单词-考一考";
                break;
            case 2:
                getQuesTypeName = "做作业-做练习";
                break;
            case 3:
                getQuesTypeName = "做作业-背单词";
                break;
            case 4:
                getQuesTypeName = "试卷";
                break;
            case 5:
                getQuesTypeName = "课外提升";
                break;
            case 6:
                getQuesTypeName = "小升初";
                break;
            case 7:
                getQuesTypeName = "早读";
                break;
            case 8:
                getQuesTypeName = "课前预习";
                break;
            case 9:
                getQuesTypeName = "课后巩固";
                break;
            case 10:
                getQuesTypeName = "阅读提升";
                break;
            case 11:
                getQuesTypeName = "语法提升";
                break;
            case 12:
                getQuesTypeName = "听力提升";
                break;
            case 13:
                getQuesTypeName = "乐配音";
                break;
            case 14:
                getQuesTypeName = "欧美拓展";
                break;
        }
        return getQuesTypeName;
    }

    /**
     * Parses content into a QDetailEntity on the first call with non-blank content and reuses it
     * afterwards; while content is blank this returns null, and later edits to content are ignored
     * once parsed.
     */
    public QDetailEntity getQuestionDetail()
    {
        if (questionDetail == null && !CommonUtils.isBlank(content))
        {
            questionDetail = Response.getGson().fromJson(content, QDetailEntity.class);
        }
        return questionDetail;
    }

    /**
     * Builds the answer on first use from question_guid and degree_value, so changing those fields
     * afterwards does not update it; later calls return the same object.
     */
    public QUserAnswerEntity getUserAnswer()
    {
        if (userAnswer == null)
        {
            userAnswer = new QUserAnswerEntity();
            userAnswer.question_guid = question_guid;
            userAnswer.degree = degree_value;
            // parent_guid is carried over only for classify 3; otherwise it stays null.
            if (classify == 3) {//子题
                userAnswer.parent_guid = parent_guid;
            }
        }
        return userAnswer;
    }

    /**
     * Passing null makes the next getUserAnswer build a fresh answer from the question fields.
     */
    public void setUserAnswer(QUserAnswerEntity userAnswer)
    {
        this.userAnswer = userAnswer;
    }

    /**
     * Equality rests on question_guid alone, so records sharing a guid compare equal whatever
     * their content.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof QInfoEntity)
        {
            return question_guid.equals(((QInfoEntity) o).question_guid);
        }
        return super.equals(o);
    }

}
