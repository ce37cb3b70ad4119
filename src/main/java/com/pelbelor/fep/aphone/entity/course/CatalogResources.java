/*
 * Bundles a list of course resource records with one box status value.
 */
package com.pelbelor.fep.aphone.entity.course;

import java.util.List;

/**
 * 描述: 对照表资源外包类
 */
public class CatalogResources {

    public List<CourseResourceEntity> catalog_resource_list;
    public int box_status;//宝箱状态，1表示可开启7
}
