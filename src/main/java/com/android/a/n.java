/*
 * Base request for queue p, holding the success and error listeners, a priority and a tag that p
 * reads, and a canceled flag. A worker thread of p calls run, which calls the subclass's perform
 * and posts its result or w error to the main looper through post.
 */
package com.android.a;

import android.os.Handler;
import android.os.Looper;

/**
 * 请求队列 {@link p} 中的一个请求：优先级、标签、取消；后台执行，结果在主线程交付
 */
public abstract class n<T> {

	public enum b_2 {
		LOW, NORMAL
	}

	static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final q.b_2<T> listener;
	private final q.a_2 errorListener;
	private b_2 priority = b_2.NORMAL;
	private Object tag;
	/**
	 * Volatile because cancel is called from other threads while run and posted deliveries read
	 * the flag on worker and main threads.
	 */
	private volatile boolean canceled;

	protected n(q.b_2<T> listener, q.a_2 errorListener) {
		this.listener = listener;
		this.errorListener = errorListener;
	}

	/** 设置优先级 */
	public n<T> a(b_2 priority) {
		this.priority = priority;
		return this;
	}

	/** 设置标签 */
	public n<T> a(Object tag) {
		this.tag = tag;
		return this;
	}

	/** 标签 */
	public Object b() {
		return tag;
	}

	b_2 getPriority() {
		return priority;
	}

	/** 取消后不再回调 */
	public void cancel() {
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}

	/** 在后台线程执行请求 */
	protected abstract T perform() throws w;

	final void run() {
		if (canceled) {
			return;
		}
		try {
			final T result = perform();
			post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.a(result);
					}
				}
			});
		} catch (final w error) {
			post(new Runnable() {
				@Override
				public void run() {
					if (errorListener != null) {
						errorListener.a(error);
					}
				}
			});
		}
	}

	/** 在主线程执行，已取消则跳过 */
	protected void post(final Runnable delivery) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked at delivery time, so a cancel made after perform finished but before the
				// main thread runs still suppresses the callback.
				if (!canceled) {
					delivery.run();
				}
			}
		});
	}
}
