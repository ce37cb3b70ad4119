package com.velvalix.booksdk.bean;

import java.util.ArrayList;

/**
 * 教材内容(book.json)
 */
public class Book {
    public BookAudio bookaudio;

    public static class BookAudio {
        /** 目录条目, 原样交给调用方 */
        public ArrayList<Object> bookitem;
    }

    /**
     * 页面上的点读区域, 坐标为相对页面宽高的比例
     */
    public static class TrackInfo {
        public float track_left;
        public float track_top;
        public float track_right;
        public float track_bottom;
        public String track_txt;
        public String score;
        /** 扩展类型: 空为点读, gif, mp4 */
        public String extend_type;
        public String extend_url;
        /** gif 的显示方式: original 原位显示, 其他为放大显示 */
        public String extend_gif_mode;
        public float extend_ratio;
    }
}
