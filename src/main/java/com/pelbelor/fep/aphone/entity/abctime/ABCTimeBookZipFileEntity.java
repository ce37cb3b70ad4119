/*
 * Lists the files taken from a book archive, grouped as one timing file and lists of pictures, mp3
 * files and quiz files, with each entry giving a path and a name.
 */
package com.pelbelor.fep.aphone.entity.abctime;

import java.io.Serializable;
import java.util.List;

//从zip文件中读取的图片，写字数据实体类
public class ABCTimeBookZipFileEntity implements Serializable
{
    public FileEntity lrc;
    public List<FileEntity> pic;
    public List<FileEntity> mp3;
    public List<FileEntity> quiz;
    public MACOSX __MACOSX;

    public static class FileEntity implements Serializable
    {
        public String path;
        public String name;
    }

    public static class MACOSX implements Serializable
    {
        public List<FileEntity> mp3;
        public List<FileEntity> quiz;
    }
}
