/*
 * Holds one dubbing score result: material, module and catalog ids, local and remote audio or
 * video locations, the result JSON, total score, star and three sub-scores.
 */
package com.pelbelor.fep.aphone.entity.dubbing;

import java.io.Serializable;

/**
 * @描述：评分得分实体
 */
public class UserDubResultEntity implements Serializable {

	public int material_id;
	public int module_id;
	public int catalog_id;
	public String user_audio_path;// 用户录音保存路径

	public String user_video_path;//本地视频路径
	public String user_audio_url;//服务器音频路径

	public String result_jsons;// 用户打分结果JSON

	public String user_yun_url;//云存储地址
	public int score;// 最后配音总分
	public int star;//配音星级
	public String result_time; // 用户一句话配音结果时间
	public int pronunciation;
	public int integrity;
	public int fluency;


}
