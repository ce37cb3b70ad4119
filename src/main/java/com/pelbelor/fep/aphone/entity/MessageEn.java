/*
 * A message record that xUtils stores in the message_version_one table, keyed by the server
 * message id, which the database does not generate. It holds the title, content, type, time, read
 * state and jump or redirect data. An attached audio remark is not stored. needGoPage decides by
 * type whether a message opens a detail page. MsgReadInfo holds four unread counters.
 */
package com.pelbelor.fep.aphone.entity;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.pelbelor.fep.aphone.entity.me.AudioRemarkEntity;

import java.io.Serializable;

/** 消息实体 */
@Table(name = "message_version_one")
public class MessageEn implements Serializable {

	/** 消息id */
	@Id
	@NoAutoIncrement
	public int id;

	/** 用户id */
	public long user_id;

	/** 消息标题 */
	public String title;

	/** 消息内容 */
	public String content;

	/** 消息类型 */
	public int type;

	/** 添加时间 */
	public int add_time;

	/** 添加时间描述 */
	public String add_time_str;

	/** 是否已读0-未读 , 1-已读 */
	public int is_read;

	/** 消息图片url */
	public String image_url;

	/** 消息备注 */
	public String remark;

	/** 消息操作 */
	public String jump_op;

	/** 重定向url */
	public String redirect_url;

	/** 消息提示标题 */
	public String tip_title;

	@Transient
	public AudioRemarkEntity audioRemarkEntity;

	/**
	 * 音频备注内容
	 */
	public AudioRemarkEntity getAudioRemarkEntity() {
		return audioRemarkEntity;
	}

	public void setAudioRemarkEntity(AudioRemarkEntity audioRemarkEntity) {
		this.audioRemarkEntity = audioRemarkEntity;
	}

	/**
	 * 区分消息是否需要跳转至页面查看详情
	 *
	 * @return true or false
	 */
	public boolean needGoPage() {
		// True for types 5 through 11 inclusive. For example, type 4 or type 12 returns false.
		return type == 5 || type == 6 || type == 7 || type == 8 || type ==9 || type == 10 || type == 11;
	}

	/**
	 * Holds four unread counters. It is separate from the stored message fields.
	 */
	public static class MsgReadInfo implements Serializable {

		/**
		 * A fixed UID lets Java serialization accept stored instances after compatible changes to
		 * this class. MessageEn declares no UID, so its UID is computed from the class shape.
		 */
		private static final long serialVersionUID = 1L;

		public int unread_count_1;

		public int unread_count_5;

		public int unread_count_6;

		public int unread_count_12;
	}
}
