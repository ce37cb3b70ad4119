/*
 * Locates a downloaded picture-book package by book id. The zip sits next to a folder with the
 * same path, and unzip extracts into that folder. getZipFile scans the extracted content, allowing
 * one wrapping folder, and collects the files of the pic, mp3 and quiz folders plus the subtitle
 * file into an entity. isUnzipped treats the package as ready only when a subtitle file was found,
 * and unzip reports success only if that still holds after extracting.
 */
package com.pelbelor.fep.aphone.util.abctime;

import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookZipFileEntity;
import com.pelbelor.fep.aphone.util.ZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 绘本资源包：下载的 zip（DownloadManager 类型 5，AppConfig.getFilePath(书id).zip）解压到同名文件夹，
 * 包里有字幕文件 lrc 和 pic、mp3、quiz 三个文件夹
 */
public class ABCTimeBookWrapper {
    private final String zipPath;
    private final File bookDir;

    public ABCTimeBookWrapper(ABCTimeBookEntity book) {
        bookDir = new File(AppConfig.getFilePath(book.id));
        // The zip path is the folder path with .zip appended.
        zipPath = bookDir.getPath() + ".zip";
    }

    public boolean isUnzipped() {
        ABCTimeBookZipFileEntity zipFile = getZipFile();
        return zipFile != null && zipFile.lrc != null;
    }

    public boolean unzip() {
        // Success needs both the extraction to report true and a rescan to find the subtitle file.
        return ZipUtils.unzip(bookDir.getPath(), zipPath, "") && isUnzipped();
    }

    /**
     * 解压后的文件，未解压时为 null
     */
    public ABCTimeBookZipFileEntity getZipFile() {
        File root = contentRoot(bookDir);
        // A missing or unreadable folder yields null, which isUnzipped reads as not unzipped.
        File[] files = root == null ? null : root.listFiles();
        if (files == null) {
            return null;
        }
        ABCTimeBookZipFileEntity zipFile = new ABCTimeBookZipFileEntity();
        for (File file : files) {
            if (file.isDirectory()) {
                // Other folder names are ignored, and a media list stays null when its folder is
                // absent.
                switch (file.getName()) {
                    case "pic":
                        zipFile.pic = listFiles(file);
                        break;
                    case "mp3":
                        zipFile.mp3 = listFiles(file);
                        break;
                    case "quiz":
                        zipFile.quiz = listFiles(file);
                        break;
                }
            } else if (file.getName().startsWith("lrc") || file.getName().endsWith(".lrc")) {
                zipFile.lrc = toEntity(file);
            }
        }
        return zipFile;
    }

    /** 包里的内容可能套在一个文件夹里 */
    private static File contentRoot(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        List<File> contents = new ArrayList<>();
        for (File file : files) {
            // __MACOSX metadata folders are left out so they don't count as a second entry.
            if (!file.getName().equals("__MACOSX")) {
                contents.add(file);
            }
        }
        // A lone folder that is not itself pic, mp3 or quiz becomes the root. For example,
        // bookDir/story/{pic,mp3,quiz,…} resolves to bookDir/story.
        if (contents.size() == 1 && contents.get(0).isDirectory()
                && !contents.get(0).getName().matches("pic|mp3|quiz")) {
            return contents.get(0);
        }
        return dir;
    }

    private static List<ABCTimeBookZipFileEntity.FileEntity> listFiles(File dir) {
        List<ABCTimeBookZipFileEntity.FileEntity> entities = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only direct files are listed; nested folders are skipped, and the order is
                // whatever listFiles returns.
                if (file.isFile()) {
                    entities.add(toEntity(file));
                }
            }
        }
        return entities;
    }

    private static ABCTimeBookZipFileEntity.FileEntity toEntity(File file) {
        ABCTimeBookZipFileEntity.FileEntity entity = new ABCTimeBookZipFileEntity.FileEntity();
        entity.path = file.getPath();
        entity.name = file.getName();
        return entity;
    }
}
