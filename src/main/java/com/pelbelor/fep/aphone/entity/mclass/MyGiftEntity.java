/*
 * Records a gift with a count and dynamic media. The _id field is the xUtils key, distinct from
 * the gift id.
 */
package com.pelbelor.fep.aphone.entity.mclass;

import com.lidroid.xutils.db.annotation.Id;
import com.pelbelor.fep.aphone.OwnApplicationLike;

import java.io.Serializable;

public class MyGiftEntity implements Serializable {
	@Id
	public int _id;
	public int id;
	public String image_url;// 礼物图片地址
	public String name;// 礼物名称
	public int number; // 礼物数量

	/**
	 * Read from OwnApplicationLike when each object is created.
	 */
	public long user_id = OwnApplicationLike.getUserId();// 用户ID
	public String dynamic_image_url;// 动态图片地址
	public long dynamic_image_id;// 动态图片id
	public String dynamic_audio_url;// 声音地址
	public long dynamic_audio_id;// 声音id
}
