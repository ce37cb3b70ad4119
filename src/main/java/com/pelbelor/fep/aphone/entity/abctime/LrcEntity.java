/*
 * Top of the read-along timing tree: a book id and its pages, which hold sections, which in turn
 * hold timed words.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;
import java.util.List;

//点读自动跟读时用到的时间
public class LrcEntity implements Serializable
{
    public int book_id;
    public List<LrcPageEntity> pages;
}
