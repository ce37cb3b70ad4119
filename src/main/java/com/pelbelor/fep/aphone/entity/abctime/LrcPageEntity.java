/*
 * Timing data for one page: its number and its text sections.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;
import java.util.List;

public class LrcPageEntity implements Serializable
{
    public int page_number;
    public List<LrcSectionsEntity> sections;
}
