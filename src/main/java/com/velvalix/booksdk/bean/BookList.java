/*
 * Book list response with an error code and message, plus each book's id, name, catalogue and
 * download addresses, and its server modify time.
 */
package com.velvalix.booksdk.bean;

import java.util.ArrayList;

/**
 * 教材列表
 */
public class BookList {
    public String errcode;
    public String errmsg;
    public ArrayList<Item> books;

    public static class Item {
        public String bookid;
        public String bookname;
        /** 目录(book.json 的压缩包)地址 */
        public String catalogueurl;
        /** 整本教材的下载地址 */
        public String downloadurl;
        /** 服务器上的修改时间 yyyyMMddHHmmss */
        public String modifytime;
        public boolean hasUpdate;
    }
}
