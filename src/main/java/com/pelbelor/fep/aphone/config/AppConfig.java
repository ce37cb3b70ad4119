/*
 * Builds every local file and folder path under the zhlgjyy folder on external storage. Resources
 * with an id go through path(). createDirectories makes all the folders in one pass.
 */
package com.pelbelor.fep.aphone.config;

import android.os.Environment;

import java.io.File;

/**
 * 应用配置：本地文件夹、调试与登录设备限制标记
 * 文件都放在外部存储的 zhlgjyy 目录下；按资源id取路径时，id 为 0 返回所在文件夹（调用方再拼上url的hash）
 */
public class AppConfig {

    /** 调试库开关：为 true 时数据库放在外部存储 zhlgjyy/db 下 */
    public static boolean initialized = false;

    /** 登录设备数限制：1 表示超过上限的设备不能登录 */
    public static int deviceLimitMode = 1;

    private static String root() {
        // Read from Environment on every call rather than kept in a field.
        return Environment.getExternalStorageDirectory().getPath() + "/zhlgjyy/";
    }

    private static String path(String dir, long id) {
        // Example: getImagePath(42) gives ".../zhlgjyy/image/42", with no trailing slash after the
        // id.
        return id == 0 ? dir : dir + id;
    }

    public static String getImagePath(long imageId) {
        return path(root() + "image/", imageId);
    }

    public static String getAudioPath(long audioId) {
        return path(root() + "audio/", audioId);
    }

    public static String getVideoPath(long videoId) {
        return path(root() + "videos/", videoId);
    }

    /** 资源压缩包（调用方加 .zip），同名文件夹为解压目录 */
    public static String getFilePath(long fileId) {
        return path(root() + "file/", fileId);
    }

    public static String getSrtPath(long srtId) {
        return path(root() + "srt/", srtId);
    }

    /** PK 对手的录音（按句子id保存） */
    public static String getPkRecordPath(long sentenceId) {
        return path(getPkRecordDir(), sentenceId);
    }

    public static String getPkRecordDir() {
        return root() + "record/pk/";
    }

    public static String getDubbingDir() {
        return root() + "dubbing/";
    }

    /** 某个配音素材的工作文件夹 */
    public static String getDubbingPath(long materialId) {
        // Unlike path(), an id of 0 here still gives ".../dubbing/0/", and the result always ends
        // with a slash.
        return getDubbingDir() + materialId + "/";
    }

    /** 合成好的配音视频 */
    public static String getDubbingAndroidDataDir() {
        return root() + "videos/Android/data/";
    }

    /** 热修复补丁文件 */
    public static String getFixFilePath() {
        return root() + "patch/fix.apk";
    }

    public static String getRecordDir() {
        return root() + "record/";
    }

    public static String getRecordPath() {
        return root() + "record/spoken/";
    }

    public static String getAudioRecordDir() {
        return root() + "record/audio/";
    }

    public static String getEmigratedRecordDir() {
        return root() + "record/emigrated/";
    }

    public static String getPracticeRecordDir() {
        return root() + "record/practice/";
    }

    public static String getEvalCachePath() {
        return root() + "record/eval/";
    }

    /** 建好所有文件夹（清除缓存之后调用） */
    public static void createDirectories() {
        // Each id-based getter is called with 0 to get its folder. The patch folder is written out
        // in full because getFixFilePath returns a file path, not a folder.
        String[] dirs = {getImagePath(0), getAudioPath(0), getVideoPath(0), getFilePath(0), getSrtPath(0), getPkRecordDir(),
                getDubbingDir(), getDubbingAndroidDataDir(), root() + "patch/", getRecordDir(), getRecordPath(),
                getAudioRecordDir(), getEmigratedRecordDir(), getPracticeRecordDir(), getEvalCachePath()};
        for (String dir : dirs) {
            // mkdirs also creates missing parent folders. Its return value is ignored, and folders
            // that already exist are left alone.
            new File(dir).mkdirs();
        }
    }
}
