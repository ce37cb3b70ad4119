package com.pelbelor.fep.aphone.entity;

import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;

/**
 * 书籍下载信息实体
 */
public class BookDownloadInfoEntity implements Serializable {
    /**
     * 书籍的年级和册
     */
    public int grade_id;
    public int volume;
    /**
     * 书籍的总ID
     */
    @Id
    public int id;
    /**
     * 1 有更新【点读选读】
     */
    public int if_update;
    /**
     * 1 可以下载 【音频】
     */
    public int if_download;
    /**
     * ABC书籍类型： 1 中文 2 英文
     */
    public int book_type;
    /**
     * 练习类型： ABC(1 中文点读 2 英文点读 3 中文选读 4 英文选读)--- 其他(517 紫鹊桥读物)
     */
    public int exercise_type;
    /**
     * 业务ID
     */
    public int business_id;
}
