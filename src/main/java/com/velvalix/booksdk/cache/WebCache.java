/*
 * Holds one output stream to a journal file, opened for appending, and offers flush for when the
 * page pauses and close for when it is destroyed.
 */
package com.velvalix.booksdk.cache;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 网页缓存的记录文件: 页面暂停时写到磁盘, 页面销毁时关闭
 */
public class WebCache implements Flushable, Closeable {
    private final OutputStream journal;

    public WebCache(File journalFile) throws IOException {
        // Append mode keeps earlier records across instances. The constructor throws IOException
        // if the file cannot be opened.
        journal = new FileOutputStream(journalFile, true);
    }

    @Override
    public void flush() throws IOException {
        journal.flush();
    }

    @Override
    public void close() throws IOException {
        journal.close();
    }
}
