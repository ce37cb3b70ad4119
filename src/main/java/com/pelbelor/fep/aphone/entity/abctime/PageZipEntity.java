/*
 * One page of a book archive listing: its number and its text sections with audio names.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;
import java.util.List;

public class PageZipEntity implements Serializable
{

    public int page_number;
    public List<SectionsZipEntity> sections;
}
