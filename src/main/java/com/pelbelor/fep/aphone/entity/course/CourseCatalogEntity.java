/*
 * Holds one course catalog entry: texts, ids, ordering, homework link and study progress. It can
 * be built empty or from catalog_zh_text plus catalog_id.
 */
package com.pelbelor.fep.aphone.entity.course;

import java.io.Serializable;

/**
 * 描述: 课程目录
 */
public class CourseCatalogEntity implements Serializable {
    public String catalog_en_text;
    public String catalog_zh_text;
    public int catalog_id;
    public int course_type;
    public int index;
    public int sort;
    public String image_url;
    public int homework_id;
    public int play_count;
    public boolean is_dub;//是否是一带一独
    public int homework_item_type;
    public int lock;
    public int score;
    public int study_status;
    public int spend_time;

    public CourseCatalogEntity(String catalog_zh_text, int catalog_id) {
        this.catalog_zh_text = catalog_zh_text;
        this.catalog_id = catalog_id;
    }

    /**
     * Always 3600 (60 * 60); as a final instance field, each object carries the same value.
     */
    public final int must_finish_time = 60 * 60;

    public CourseCatalogEntity() {
    }
}
