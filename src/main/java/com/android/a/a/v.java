/*
 * Returns a new request queue p on each call, without using the context.
 */
package com.android.a.a;

import android.content.Context;

import com.android.a.p;

/**
 * 创建请求队列
 */
public class v {

	public static p a(Context context) {
		return new p();
	}
}
