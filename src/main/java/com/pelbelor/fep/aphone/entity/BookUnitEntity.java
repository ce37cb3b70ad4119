package com.pelbelor.fep.aphone.entity;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.pelbelor.fep.aphone.OwnApplicationLike;

import java.io.Serializable;

/** 课本单元--目录 */
public class BookUnitEntity implements Serializable {

	/**
	 * book_grade and volume default from the current user info whenever one is constructed, so
	 * getUserInfo() must be ready then.
	 */
	@Id
	@NoAutoIncrement
	public int unit_id;
	/** 单元名字 */
	public String unit_name;
	/** 年级类型------1 一年级。2 二年级。3 三年级。4 四年级。5 五年级。6 六年级 */
	public int book_grade = OwnApplicationLike.getUserInfo().grade_id;
	/** 册次类型---1-上； 2-下 */
	public int volume = OwnApplicationLike.getUserInfo().volume;
	/** 课程类型---12--语文 */
	public int business_id = 12;
}
