/*
 * A task that pairs a numeric type code with its content text.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

public class GlodTaskEntity implements Serializable{
	public int type;//0 开学准备 1 作业 2 裂变
	public String content;
	
}
