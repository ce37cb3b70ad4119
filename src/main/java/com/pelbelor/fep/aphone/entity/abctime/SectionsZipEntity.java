/*
 * One text section of a page with its order number and audio file name, without word timing.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;

public class SectionsZipEntity implements Serializable
{

    public int section_sequence;
    public String audio_filename;
    public String text;
}
