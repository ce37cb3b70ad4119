/*
 * Contract shared by the base activity and fragments for message handling, init hooks and toasts.
 */
package zhl.common.basepoc;

import android.os.Handler;
import android.os.Message;

public interface BaseView {
	
	/**
	 * Interface fields are implicitly public static final, so this is always null. Implementers
	 * declare their own handler field, which hides it.
	 */
	static Handler handler = null;

	/**
	 * 消息处理
	 */
	public abstract void baseHandleMessage(Message msg);

	/**
	 * 发送消息
	 */
	public abstract void sendMessage(int what, Object obj);

	/**
	 * 初始事件
	 */
	public abstract void initComponentEvent();

	/**
	 * 初始值
	 */
	public abstract void initComponentValue();

	/**弹toast */
	public abstract void toast(String message);
	/**弹toast */
	public abstract void toast(int message);

}
