package com.pelbelor.fep.aphone.entity;

/**
 * 评论配音模块信息
 */
public class DubCommentModuleEntity {

    //说明，文本内容
    public String content;
    //id
    public int id;
}
