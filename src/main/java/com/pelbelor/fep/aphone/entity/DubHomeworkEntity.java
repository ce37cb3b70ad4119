package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/** 配音练习内容-单个配音信息 */
public class DubHomeworkEntity implements Serializable {

	/** 配音ID */
	public int dub_id;

	/** 配音描述 */
	public String content;

	/** 备注 */
	public String remark;

	/** 准备资源包ID */
	public int material_id;

	/** 试看视频 */
	public int video_id;

	/** 评分文件 */
	public int audio_id;

	/** 封面 */
	public int cover_image_id;

	/** 字幕 */
	public String srt_url;

	/** 章节ID */
	public int catalog_id;

	/** 模块ID */
	public int module_id;

	/** 口语系数 */
	public int oral_coefficient;

	/** 英文文本 */
	public String catalog_en_text;

	/** 中文文本 */
	public String catalog_zh_text;

	/** 封面地址 */
	public String cover_image_url;

	/** 视频地址 */
	public String video_url;

	/** 音频地址---配音 */
	public String audio_url;

	/** 分值 */
	public int score;
	
	/** 难度 */
	public int degree;

}
