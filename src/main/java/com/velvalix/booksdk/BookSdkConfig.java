package com.velvalix.booksdk;

/**
 * SDK 初始化配置
 */
public class BookSdkConfig {
    /** 是否输出日志 */
    public boolean debug;
    /** 日志 TAG */
    public String logTag = "booksdk";
}
