/*
 * Carries one book page: its number, orientation and text, a picture Uri, an audio path and the
 * timed-word content used for read-along.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import android.net.Uri;

import java.io.Serializable;

public class ABCTimeBookPageEntity implements Serializable
{
    public int page_no;
    public int orientation;
    public String page_content;

    public String word;
    public Uri picUri;
    public String audioPath;

    public LrcPageEntity lrc_page;//带词时间信息的内容
}
