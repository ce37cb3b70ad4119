/*
 * Runs each added n on a fixed pool of four threads whose work queue is a PriorityBlockingQueue
 * ordered by Task.compareTo. Requests are also kept in a list, under that list's lock, until their
 * task finishes. Cancelling by filter or by tag therefore reaches only requests that are queued or
 * running.
 */
package com.android.a;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 请求队列：按优先级（同级先到先执行）在 4 个后台线程上执行 {@link n}
 */
public class p {

	/** 取消过滤器 */
	public interface a_2 {
		boolean a(n<?> request);
	}

	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 0, TimeUnit.SECONDS,
			new PriorityBlockingQueue<Runnable>());
	private final List<n<?>> requests = new ArrayList<n<?>>();
	/**
	 * Gives each task a rising number, so tasks of equal priority run in the order they were
	 * added.
	 */
	private final AtomicLong sequence = new AtomicLong();

	/** 加入队列 */
	public <T> n<T> a(final n<T> request) {
		synchronized (requests) {
			requests.add(request);
		}
		executor.execute(new Task(request, sequence.incrementAndGet()));
		return request;
	}

	/** 取消过滤器选中的请求 */
	public void a(a_2 filter) {
		synchronized (requests) {
			for (n<?> request : requests) {
				if (filter.a(request)) {
					request.cancel();
				}
			}
		}
	}

	/** 取消标签相同的请求 */
	public void a(final Object tag) {
		a(new a_2() {
			@Override
			public boolean a(n<?> request) {
				return request.b() == tag || (tag != null && tag.equals(request.b()));
			}
		});
	}

	private class Task implements Runnable, Comparable<Task> {
		private final n<?> request;
		private final long order;

		Task(n<?> request, long order) {
			this.request = request;
			this.order = order;
		}

		@Override
		public void run() {
			try {
				request.run();
			} finally {
				synchronized (requests) {
					requests.remove(request);
				}
			}
		}

		@Override
		public int compareTo(Task other) {
			// Higher ordinal first: for a NORMAL task (1) compared with a LOW one (0) this gives 0
			// - 1 = -1, so the NORMAL task sorts ahead.
			int byPriority = other.request.getPriority().ordinal() - request.getPriority().ordinal();
			return byPriority != 0 ? byPriority : Long.compare(order, other.order);
		}
	}
}
