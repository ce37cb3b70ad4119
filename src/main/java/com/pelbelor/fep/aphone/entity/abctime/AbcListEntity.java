/*
 * One list entry with a comment, audio duration, remote and local audio URLs, a score and two
 * flags; its strings start empty rather than null.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;

public class AbcListEntity implements Serializable
{
    public String comment = "";
    public int audio_duration;
    public String audio_url = "";
    public String audio_url_local = "";
    public int score;
    public int is_play;
    public int is_me;
}
