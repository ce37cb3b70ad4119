package com.pelbelor.fep.aphone.entity.dubbing;

import java.io.Serializable;

/**
 * 描述: 个人中心配音记录
 */
public class UserDubEntity implements Serializable {

	/**
	 * Same fields as UserDubRecordEntity plus status. Ints default to 0 and strings to null when
	 * absent.
	 */
	public int add_user_id;// 配音人id
	public int dub_id;// 配音id
	public int module_id;// 模块id
	public int catalog_id;// 课目id
	public int material_id;// 素材id
	public String title;// 配音标题
	public String image_url;// 配音图片地址
	public String user_video_url;// 用户配音视频地址
	public String user_audio_url;// 用户配音音频地址
	public int play_count;// 播放量
	public int comment_count;// 评论
	public int praise_count;// 点赞数量
	public String add_time_str;// 配音生成时间
	public String user_name;// 发布配音人昵称
	public String avatar_url;// 发布配音人头像地址
	public int star;//配音星级得分

	public int score;

	public int status;//是否审核通过

}
