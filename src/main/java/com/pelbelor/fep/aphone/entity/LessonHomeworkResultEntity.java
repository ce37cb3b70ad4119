package com.pelbelor.fep.aphone.entity;

/** 结果实体类-json中的score_data */
public class LessonHomeworkResultEntity {

	public int course_catalog_id;//课程catalog_id
	public int lesson_id;//课程lesson_id
	public int homework_id;//作业id
	public int spend_time;//课程用时
	public int homework_item_type;//项目类型:
	public int course_module_type;//课程模块类型:
	public int course_module_id;//课程模块id:
	public int score;//分数
	public int star;//星星
	/**
	 * All three arrays hold strings, durations included; nothing here keeps their lengths aligned.
	 */
	public String[] result_jsons;//结果项集合:
	public String[] audio_span_times;//录音时长集合:
	public String[] audio_urls;//录音地址集合:
}
