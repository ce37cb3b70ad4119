/*
 * File helpers that read a file as text, add up sizes recursively, and find web page directories
 * in app files or cache storage. A page for a URL is a subdirectory named by the URL's MD5 that
 * holds index.html.
 */
package com.velvalix.booksdk.tool;

import android.content.Context;
import android.text.TextUtils;

import com.velvalix.booksdk.ui.Md5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    public static String fileToString(File file, String encoding) throws IOException {
        InputStream in = new FileInputStream(file);
        // The finally block closes the stream even when the conversion throws.
        try {
            return RJUtils.inputStreamToString(in, encoding);
        } finally {
            in.close();
        }
    }

    public static long getDirSize(File dir) {
        // A null or missing path gives 0, and a plain file gives its own length.
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] files = dir.listFiles();
        // listFiles returns null for an I/O error, and such a directory then counts as 0.
        if (files != null) {
            for (File file : files) {
                size += getDirSize(file);
            }
        }
        return size;
    }

    /**
     * 随 app 发布的网页
     */
    public static File getStaticAppPageDir(Context context) {
        return new File(context.getFilesDir(), "rj_pages");
    }

    /**
     * 下载到缓存的网页
     */
    public static File getLocalAppPageDir(Context context) {
        return new File(context.getCacheDir(), "rj_pages");
    }

    /**
     * 地址对应的本地网页(目录名为地址的 md5, 内有 index.html)
     *
     * @return 目录名, 没有则为 null
     */
    public static String getPage(File dir, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String page = Md5Utils.md5(url);
        // Returns only the hashed name, not the full path, and gives null when index.html is
        // missing even if the directory exists.
        return new File(dir, page + File.separator + "index.html").exists() ? page : null;
    }
}
