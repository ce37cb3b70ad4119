package com.pelbelor.fep.aphone.util;

import java.io.File;

public class FileUtils2 {

    public static boolean moveFile(String sourceFileName,
                                   String destFileName) {
        boolean flag ;
        File sourceFile = new File(sourceFileName);
        File destDir = new File(destFileName);
        File destFile = new File(destDir, sourceFile.getName());
        flag = sourceFile.renameTo(destFile);
        return flag;
    }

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
        if (file.isFile() && file.exists()) {
            file.delete();
            result = true;
        }

        return result;
    }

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

    public static boolean exists2(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * 递归计算一个文件夹的 大小
     */
    public static long getDirectorySize(File directory) {
        File[] fileArray = directory.listFiles();
        long sum = 0 ;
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
