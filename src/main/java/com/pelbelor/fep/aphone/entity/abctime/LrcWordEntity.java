/*
 * Places one word on the page by a bounding box, and in the audio by start and end cue times in
 * milliseconds.
 */
package com.pelbelor.fep.aphone.entity.abctime;

public class LrcWordEntity
{
    public int boundingbox_left;
    public int boundingbox_top;
    public int boundingbox_width;
    public int boundingbox_height;
    public String word_text;
    public int word_sequence;
    public int cue_start_ms;
    public int cue_end_ms;
}
