package com.pelbelor.fep.aphone.entity.dubbing;

import java.io.Serializable;

/**
 * 描述: 个人中心配音记录
 */
public class UserDubRecordEntity implements Serializable {
	/**
	 * title and add_time_str start as empty strings, not null, so they can be shown directly; the
	 * other strings start null.
	 */
	public String title = "";// 配音名字
	public String image_url;// 配音图片地址
	public String user_video_url;// 用户配音视频地址
	public String user_audio_url;// 用户配音音频地址
	public int module_id;// 模块id
	public int catalog_id;// 课目id
	public int material_id;// 素材id


	public int dub_id;// 配音id
	public int play_count;// 配音数/ 播放量
	public int comment_count;// 评论数
	public int praise_count;// 点赞数
	public int score;// 分数
	public int star;// 星级
	public String add_time_str = "";// 发布时间
	public int add_user_id;// 发布人id
	public String user_name;// 发布人姓名
	public String avatar_url;// 发布人头像地址

}
