/*
 * One spoken section of a page: its order number, audio file name, full text and the timed words
 * within it.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;
import java.util.List;

public class LrcSectionsEntity implements Serializable
{
    public int section_sequence;
    public String audio_filename;
    public String text;
    public List<LrcWordEntity> words;
}
