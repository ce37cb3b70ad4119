/*
 * Holds one dub comment: author and parent ids, dub id, time text, content, avatar, name, delete
 * flag and own id.
 */
package com.pelbelor.fep.aphone.entity.dubbing;

import java.io.Serializable;

/**
 * 描述: 评论entity
 */
public class DubCommentEntity implements Serializable {
    public int add_user_id;

    public int parent_id;
    public int dub_id;
    public String add_time_str;
    public String content;
    public String avatar_url;
    public String user_name;

    public int if_can_del;//		如果评论是自己发表的，可以删除（1:可以 2:不可以）
    public int id;

}
