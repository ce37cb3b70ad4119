package com.pelbelor.fep.aphone.config;

/**
 * WebViewActivity 打开的页面，code 见 WebViewActivity 的标题与地址
 */
public enum PageType {
    DISCOVER(1),    // 活动
    REPORT(2),      // 学习报告
    ZHIHUIBI(3),    // 智慧币
    MALL(4),        // 智慧币商城
    ABOUT(7);       // 关于

    public final int code;

    PageType(int code) {
        this.code = code;
    }
}
