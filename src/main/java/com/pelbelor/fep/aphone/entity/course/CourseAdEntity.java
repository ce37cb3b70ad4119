package com.pelbelor.fep.aphone.entity.course;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;

import java.io.Serializable;

/**
 * 描述: 开屏广告
 */
public class CourseAdEntity implements Serializable {
    @Id
    @NoAutoIncrement
    public int id;
    public Integer type;//首页开屏广告
    public String image_url;
    public String title;
    public String content;
    public String remark;
    public int interval_time;
    public String jump_op;

    public Integer op_type;//1：h5/url（用于首页）2：媒介号(首页和发现都有),3：课程(发现,专题类型),4课程(直播)
    public String redirect_url;//op_type==1跳转的url地址 op_type==2跳转到media id
//   op_type==3，那么redirect_url截取"?" and "="之间的字符串为unit id 而? after 的字符串key=value，用来跳转到发现模Activity 的section_id-key,section_type-value
//    op_type==4,redirect_url为直播频道号

    public String video_url;//视频地址
    public int last_show_time;//二次启动上一次展示时间
}
