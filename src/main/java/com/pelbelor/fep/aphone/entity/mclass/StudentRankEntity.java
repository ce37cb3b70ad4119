package com.pelbelor.fep.aphone.entity.mclass;

import java.io.Serializable;

/**
 * 描述: 班级排行实体
 */
public class StudentRankEntity implements Serializable {
	public int sort;// 排名
	public int star_count;// 星星数
	public long uid;// 学生uid
	public int type;// 0: 学生 1: 老师
	/**
	 * 1 is praised and 2 is not, while StudentInfoEntity uses 0 and 1. Unfilled, this reads 0.
	 */
	public int if_has_praise;// 1: 已经点过赞 2:没有
	public int praise_count;// 学生点赞数量

    public int pk_win_count;// pk胜利次数
    public int pk_lost_count;// pk输了次数
    public int pk_draw_count;// pk 平局

	public String image_url;//图片地址
	public String user_name;//用户名字
	public int class_id;//班级id   // onmDisband,清除数据提示需要
	public String pk_result;//最近结果

    public int gold_value;

}
