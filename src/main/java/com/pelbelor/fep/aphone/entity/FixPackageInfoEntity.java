package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/** 修复包信息实体 */
public class FixPackageInfoEntity implements Serializable {
	// 小版本号
	public String version;

	// 脚本内容
	public String script;
}
