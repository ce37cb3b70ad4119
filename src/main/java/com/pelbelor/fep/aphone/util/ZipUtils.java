/*
 * Extracts ZIP archives with zip4j and builds file paths for entries that may contain
 * subdirectories. unzip creates the destination folder, validates the archive, and applies the
 * password only when the archive is encrypted. It then extracts all entries and deletes the
 * archive. Folder-creation failures, an invalid archive, and any ZipException all return false.
 */
package com.pelbelor.fep.aphone.util;

import android.util.Log;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;

public class ZipUtils {
    private final static String TAG = "ZipUtil";

    public static boolean unzip(String folderPath, String zipPath, String password) {
        Log.d(TAG, "unzip file");
        try {
            File desDir = new File(folderPath);
            if (!desDir.exists() || !desDir.isDirectory()) {
                desDir.mkdirs();
            }
            Log.d(TAG, "folderPath = " + folderPath);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        try {
            Log.d(TAG, "zip file path = " + zipPath);
            ZipFile zipFile = new ZipFile(zipPath);
            // Entry names are decoded as UTF-8, so non-ASCII names stored in UTF-8 are read that
            // way.
            zipFile.setFileNameCharset("UTF-8");
            if (!zipFile.isValidZipFile()) {
                Log.e(TAG, "文件损坏或者非ZIP文件");
                return false;
            } else {
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(password.toCharArray());
                }
                Log.d(TAG, "start unzipping");
                zipFile.extractAll(folderPath);
                // Runs only after extractAll returns, so the archive is removed only after a
                // successful extraction. The result of delete is not checked.
                new File(zipPath).delete();
            }
        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        }
        Log.d(TAG, "finish unzip");
        return true;
    }

    /**
     * Creates the parent directories of fileName under path, but not the file itself. For example,
     * path /data with fileName a/b/c.txt creates /data/a/b and returns /data/a/b/c.txt, while
     * c.txt alone just returns /data/c.txt.
     */
    public static File ensureFileInPath(String path, String fileName) {
        String[] dirName = fileName.split("/");
        File ret = new File(path);
        if (dirName.length > 1) {
            for (int i = 0; i < dirName.length - 1; i++) {
                ret = new File(ret, dirName[i]);
            }
            Log.d("ZipUtil", "1ret = " + ret);
            if (!ret.exists()) {
                ret.mkdirs();
            }
            ret = new File(ret, dirName[dirName.length - 1]);
            Log.d("ZipUtil", "2ret = " + ret);
        } else {
            ret = new File(ret, fileName);
        }
        return ret;
    }
}
