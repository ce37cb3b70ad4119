/*
 * Describes one gift: image, name, gold value, and dynamic image and audio URLs with ids. Its id
 * is the xUtils primary key and is not auto-incremented.
 */
package com.pelbelor.fep.aphone.entity.mclass;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;

import java.io.Serializable;

/**
 * 描述: 礼物Entity
 */
public class GiftEntity implements Serializable {
	@Id
	@NoAutoIncrement
	public int id;
	public String image_url;// 礼物图片地址
	public String name;// 礼物名称
	public int gold;// 价值（试玩币数量）
	public String dynamic_image_url;// 动态图片地址
	public long dynamic_image_id;// 动态图片id
	public String dynamic_audio_url;// 声音地址
	public long dynamic_audio_id;// 声音id
}
