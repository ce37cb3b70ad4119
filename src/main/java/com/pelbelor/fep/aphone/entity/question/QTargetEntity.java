/*
 * Answer target of a question detail, with its id and sort order, text, media URLs, avatar data
 * and paired English and Chinese text.
 */
package com.pelbelor.fep.aphone.entity.question;

import java.io.Serializable;

public class QTargetEntity implements Serializable
{
    public int id; //答案编号
    public int sort; //排序号
    public String text;
    public String img_url;
    public String audio_url;
    public String avatar_url;
    public String avatar_name;
    public int avatar_id;
    public String english_text;
    public String chinese_text;
}
