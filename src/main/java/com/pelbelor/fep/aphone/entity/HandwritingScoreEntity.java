/*
 * Score submission for one handwriting homework item. It holds the user, homework, catalog and
 * item type, the right and wrong counts (both starting at 0), the total time spent and the result
 * for each answer.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;
import java.util.List;

/** 提交的分数实体类-json中的score_data */
public class HandwritingScoreEntity implements Serializable {
	public long uid;
	public int homework_id;
	public int catalog_id;
	public int homework_item_type;
	public int score = 0;
	public int right_count = 0;
	public int wrong_count = 0;
	//总耗时
	public int spend_time;
	public List<HandwritingResultEntity> resultList;
}
