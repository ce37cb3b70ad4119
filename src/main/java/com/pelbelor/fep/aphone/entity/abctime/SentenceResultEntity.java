/*
 * Score for one page's reading, with the result JSON text and the recording's audio URL.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;

public class SentenceResultEntity implements Serializable
{
    public int page_no;
    public int score;
    public String result_json;
    public String audio_url;
}
