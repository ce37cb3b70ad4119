/*
 * Groups the three listener interfaces that n and g call through main-thread posts: success, error
 * and download progress.
 */
package com.android.a;

/**
 * 请求队列的回调接口，均在主线程调用
 */
public class q {

	/** 成功 */
	public interface b_2<T> {
		void a(T response);
	}

	/** 失败 */
	public interface a_2 {
		void a(w error);
	}

	/** 下载进度：是否完成、总字节数（未知时为 0）、已下载字节数 */
	public interface c_2 {
		void a(boolean done, long totalSize, long downloaded);
	}
}
