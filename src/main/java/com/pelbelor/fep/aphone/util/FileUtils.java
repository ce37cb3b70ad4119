/*
 * Static file helpers that share no state. They parse SRT subtitles into DubEntity objects keyed
 * by cue order, copy or move single files, delete files and whole directory trees, and sum
 * directory sizes. The copy, move and delete methods report their outcome as a boolean rather than
 * throwing for the common failures.
 */
package com.pelbelor.fep.aphone.util;

import android.text.TextUtils;
import android.util.SparseArray;

import com.pelbelor.fep.aphone.entity.dubbing.DubEntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

import zhl.common.utils.Logger;

public class FileUtils {

    /**
     * 解析字幕文件
     *
     * @param srtFile 要转换的字幕文件
     * @return SparseArray<DubEntity> 以DubEntity对象存储字幕文本的集合
     */
    public static SparseArray<DubEntity> parseSubtitles(File srtFile, int material_id) {
        // Keys run consecutively from 0 in the order the cues appear.
        SparseArray<DubEntity> subtitles = new SparseArray<>();
        FileReader fileReader = null;
        try {
            int count = 0;
            // 读取文件操作
            fileReader = new FileReader(srtFile);
            BufferedReader reader = new BufferedReader(fileReader);
            String subtitleFirst = null;
            String subtitleTrans = null;
            String aStr;
            int startTime;
            int endTime;
            DubEntity textUnit;
            while ((aStr = reader.readLine()) != null) {
                // Only a line matching the full timing format starts a cue, so index numbers and
                // blank lines fall through.
                if (Pattern.matches("\\d\\d:\\d\\d:\\d\\d,\\d\\d\\d --> \\d\\d:\\d\\d:\\d\\d,\\d\\d\\d", aStr)) {
                    textUnit = new DubEntity();
                    // Fixed offsets read the start's hours at 0-2, minutes at 3-5, seconds at 6-8
                    // and milliseconds at 9-12, and the same fields from offset 17 for the end,
                    // giving milliseconds. For example, 00:01:02,500 --> 00:01:05,000 gives start
                    // 62500 and end 65000.
                    startTime = Integer.parseInt(aStr.substring(6, 8)) * 1000 + Integer.parseInt(aStr.substring(9, 12)) + Integer.parseInt(aStr.substring(3, 5)) * 60 * 1000 + Integer.parseInt(aStr.substring(0, 2)) * 3600 * 1000;
                    endTime = Integer.parseInt(aStr.substring(23, 25)) * 1000 + Integer.parseInt(aStr.substring(26, 29)) + Integer.parseInt(aStr.substring(20, 22)) * 60 * 1000 + Integer.parseInt(aStr.substring(17, 19)) * 3600 * 1000;
                    //设置开始时间
                    textUnit.startTime = startTime;
                    //设置结束时间
                    textUnit.endTime = endTime;
                    textUnit.material_id = material_id;
                    //读取下一行字幕文本
                    subtitleFirst = reader.readLine();
                    textUnit.setEnglish_text(subtitleFirst);
                    // The second line after the timing is the translation; null at end of file or
                    // an empty line gives an empty string. Lines consumed here are never tested as
                    // timing lines.
                    subtitleTrans = reader.readLine();
                    if (TextUtils.isEmpty(subtitleTrans)) {
                        textUnit.setCn_text("");
                    } else {
                        textUnit.setCn_text(subtitleTrans);
                    }

                    subtitles.put(count, textUnit);
                    count++;
                }
            }
        } catch (IOException e) {
            // On a read error, the cues parsed so far are still returned.
            e.printStackTrace();
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return subtitles;
    }

    /**
     * 复制单个文件
     *
     * @param oldPath    String 原文件路径 如：c:/fqf.txt
     * @param newPath    String 复制后路径 如：f:/fqf.txt
     * @param isOverride boolean 如果目标文件存在，是否先删除
     * @return boolean
     */
    public static boolean copyFile(String oldPath, String newPath, boolean isOverride) {
        // Returns false when the source is missing or not a regular file, when the parent of a new
        // target can't be created, or on any I/O error, which is swallowed. isOverride only
        // decides whether an existing target is deleted first; opening the output stream truncates
        // it either way.
        boolean isSuccess = false;
        FileInputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        File oldFile = new File(oldPath);
        if (!oldFile.exists()) {
            // 源文件不存在
            Logger.log("源文件：" + oldPath + "不存在！");
            return isSuccess;
        } else if (!oldFile.isFile()) {
            // 复制源不是文件
            Logger.log("复制文件失败，源文件：" + oldPath + "不是一个文件！");
            return isSuccess;
        }

        File newFile = new File(newPath);
        if (newFile.exists()) {
            if (isOverride) {
                new File(newPath).delete();
            }
        } else {
            // 目标路径父路径不存在，先创建父路径
            if (!(newFile.getParentFile().exists())) {
                if (!newFile.getParentFile().mkdirs()) {
                    return isSuccess;
                }
            }
        }

        try {
            // 操作
            inputStream = new FileInputStream(oldFile);
            fileOutputStream = new FileOutputStream(newFile);
            // Copies in 1024-byte chunks until read returns -1; success is set only after the last
            // write.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, length);
            }
            isSuccess = true;
        } catch (FileNotFoundException fileNotFoundException) {
        } catch (IOException ioException) {
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }

        return isSuccess;
    }

    /**
     * 删除文件
     */
    public static void deleteFiles(String... filePaths) {
        // Blank paths and missing files are skipped, and each delete result is only logged.
        for (String filePath : filePaths) {
            if (!TextUtils.isEmpty(filePath)) {
                File fileNew = new File(filePath);
                if (fileNew.exists()) {
                    Logger.log("删除：" + fileNew.getName() + "是否删除成功：" + fileNew.delete());
                }
            }
        }
    }

    /**
     * destFileName names the destination directory, and the file keeps its own name there; for
     * example, /a/x.txt and /b give /b/x.txt. The result is whatever renameTo returns.
     */
    public static boolean moveFile(String sourceFileName,
                                   String destFileName) {
        boolean flag ;
        File sourceFile = new File(sourceFileName);
        File destDir = new File(destFileName);
        File destFile = new File(destDir, sourceFile.getName());
        flag = sourceFile.renameTo(destFile);
        return flag;
    }

    /**
     * Returns false for a missing path; otherwise it hands off to deleteFile or deleteDirectory.
     */
    public static boolean deletePath(String path) {
        boolean flag = false;

        File file = new File(path);
        if (!file.exists()) {
            return flag;
        }

        if (file.isFile()) {
            flag = deleteFile(path);
        } else {
            flag = deleteDirectory(path);
        }

        return flag;
    }

    public static boolean deleteFile(String path) {
        boolean result = false;
        File file = new File(path);
        // Returns true once delete is called on an existing regular file, whatever delete itself
        // returns.
        if (file.isFile() && file.exists()) {
            file.delete();
            result = true;
        }

        return result;
    }

    /**
     * Deletes children depth-first and stops at the first failure. It then returns false, and
     * anything already removed stays deleted. The directory itself is removed only after every
     * child is gone.
     */
    public static boolean deleteDirectory(String path) {
        boolean result = false;
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            return result;
        }

        boolean flag = true;
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            } else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }

        if (!flag) {
            return result;
        }

        if (dir.delete()) {
            result = true;
        }

        return result;
    }

    public static boolean exists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * 递归计算一个文件夹的 大小
     */
    public static long getDirectorySize(File directory) {
        // listFiles returns null for a non-directory or unreadable path, which counts as 0.
        // Subdirectories are summed recursively, so the total is the byte length of all regular
        // files beneath.
        File[] fileArray = directory.listFiles();
        long sum = 0 ;
        if (fileArray == null) {
            return sum;
        }
        for (File file : fileArray) {
            /*
            如果是文件，直接叠加
            如果是文件夹，递归调用该函数
             */
            if (file.isFile()) {
                sum += file.length();
            } else {
                sum += getDirectorySize(file);
            }
        }
        return sum;
    }
}
