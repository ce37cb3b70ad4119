package com.velvalix.booksdk.tool;

public interface LoggerInterface {

    /**
     * Logger回调接口
     *
     * @param level   日志级别
     * @param tag     TAG
     * @param content Logger content
     */
    void onLog(int level, String tag, String content);
}
