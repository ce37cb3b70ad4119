/*
 * Holds the details of the latest APK release: version code and name, change log, download URL,
 * file MD5, last-modified time, size, and a forced-upgrade flag where 1 means forced. It is
 * Serializable, and xUtils can persist it using the table name in @Table.
 */
package com.pelbelor.fep.aphone.entity;

import android.R;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * APK版本信息实体
 */

@Table(name = " apk_version_info_entity")
public class ApkVersionInfoEntity implements Serializable {
    /**
     * 最新版本号
     */
    public int version_code;

    /**
     * 最新版本名
     */
    public String version_name;

    /**
     * 新版本更新日志
     */
    public String content;

    /**
     * 新版本更新链接
     */
    public String app_url;

    /**
     * 新版本文件md5
     */
    public String md5;

    /**
     * 新版本最后修改时间
     */
    public int last_modify_time;

    /**
     * 新版本文件大小
     */
    public int size;

    /**
     * 是否强制更新。0为否,1为是
     */
    public int if_forced_upgrade;

    @Id
    @NoAutoIncrement
    private int id;
}
