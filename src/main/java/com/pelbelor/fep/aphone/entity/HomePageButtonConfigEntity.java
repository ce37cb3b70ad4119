package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * 首页按钮配置实体
 * 
 */
public class HomePageButtonConfigEntity implements Serializable {
	/** 图标url */
	public String icon_url = "";
	/** 操作 */
	public String jump_op = "";
	
}
