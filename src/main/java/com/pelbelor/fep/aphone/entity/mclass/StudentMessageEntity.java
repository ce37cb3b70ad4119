package com.pelbelor.fep.aphone.entity.mclass;

import java.io.Serializable;

/**
 * 描述: 学生消息
 */
public class StudentMessageEntity implements Serializable {

    public int id;// 消息id
    public String message_content;// 消息内容
    /**
     * Type codes are listed below.
     */
    public int type;// 类型

    // 消息类型 配音排名信息：1,点赞信息：4,配音审核信息：2,配音周排行：3;
    // 花名册：6排名变化推送信息：7花名册推送：8 认领结果通知：9

    public int gold;// 收到礼物试玩币数量

    public String avatar_url;// 头像地址
    public String request_user_name;// 请求人姓名
    public String add_time_str;// 添加时间
    public int do_with_status;// 是否处理

    // --------dy model----------
    public String dynamic_image_url;// 动态图片地址
    public long dynamic_image_id;// 动态图片id
    public String dynamic_audio_url;// 声音地址
    public long dynamic_audio_id;// 声音id
    /**
     * image_url is separate from the dynamic image fields above.
     */
    public String image_url;
    public String request_info;
    /**
     * 0 is not expired and 1 is expired; an absent value reads as 0.
     */
    public int if_expire;//0未过期，1过期
}
