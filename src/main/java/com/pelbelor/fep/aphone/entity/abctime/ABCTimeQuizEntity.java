/*
 * Describes one quiz question with its picture, audio, title and answer options, and after
 * answering carries the user's answer record.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;
import java.util.List;

public class ABCTimeQuizEntity implements Serializable
{
    public int id;
    public int scope;
    public String pic_path;
    public String audio_path;
    public String title;//闯关或者做题的标题
    public int type;//闯关的type,1,2,3,4
    //选项
    public List<ArrowEntity> arrows;
    public int result_arrow_id;
    //结果
    public ABCTimeQuizAnswerEntity user_answer;
    public int use_time;
    public static class ArrowEntity implements Serializable
    {
        public int id;
        public String pic_path;
        public String audio_path;
        public int is_answer;//=0时，是答案,因为返回时，只返回了这一个答案选项，其他答案都是未知的
        public String title;
    }
}
