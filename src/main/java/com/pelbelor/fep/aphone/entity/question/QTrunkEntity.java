/*
 * Question stem with type, guid, text, media URLs and choice type.
 */
package com.pelbelor.fep.aphone.entity.question;

import java.io.Serializable;

public class QTrunkEntity implements Serializable
{
    public String type; //辅助题型
    public String question_guid; // 题guid
    public String content;  // 题内容
    public String img_url; // 题图片地址
    public String audio_url; // 题音频
    public String choice_type;

    /**
     * True only when content contains both '<' and '>' anywhere, so "a > b < c" counts; null
     * content gives false.
     */
    public boolean isHtmlText(){
        if (content == null) {
            return false;
        } else {
            return content.contains("<") & content.contains(">");
        }
    }
}
