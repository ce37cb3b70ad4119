package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/** 结果实体类(这次答题) */
public class HandwritingResultEntity implements Serializable {
	//识别的结果
	public String result;
	//点读手写内容id
	public int id;
	//判分结果
	public boolean isCorrect = false;
	//答案字符串
	public String answer;
}
