/*
 * Lists a book's pages by book id, each page holding its numbered text sections with audio file
 * names.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;
import java.util.List;

public class BookZipEntity implements Serializable
{
    public int book_id;
    public List<PageZipEntity> pages;
}
