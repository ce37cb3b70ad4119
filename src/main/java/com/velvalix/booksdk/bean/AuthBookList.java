/*
 * Device authorization response listing the books this device may use, each with its id and its
 * authorization end time, both kept as raw strings.
 */
package com.velvalix.booksdk.bean;

import java.util.List;

/**
 * 设备认证返回的有权限教材
 */
public class AuthBookList {
    private List<BooksItem> books;

    public List<BooksItem> getBooks() {
        return books;
    }

    public static class BooksItem {
        private String book_id;
        /** 授权截止时间 */
        private String powertime;

        public String getBook_id() {
            return book_id;
        }

        public String getPowertime() {
            return powertime;
        }
    }
}
