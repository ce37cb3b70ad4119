/*
 * Checked error thrown by perform, built from either a message or a cause.
 */
package com.android.a;

/**
 * 下载请求的错误（网络失败、服务器状态、写文件失败）
 */
public class w extends Exception {

	public w(String message) {
		super(message);
	}

	public w(Throwable cause) {
		super(cause);
	}
}
