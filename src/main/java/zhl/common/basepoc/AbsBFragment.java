/*
 * Gives plain fragments the same BaseView plumbing: a handler that forwards each delivered Message
 * to baseHandleMessage, empty hooks for subclasses, and short centered toasts shown through the
 * host activity.
 */
package zhl.common.basepoc;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import zhl.common.utils.DisplayUtils;

public abstract class AbsBFragment extends Fragment implements View.OnClickListener, BaseView {
	
	/**
	 * Bound to the looper of the thread that creates the fragment, so baseHandleMessage runs there
	 * even when sendMessage is called from another thread.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			baseHandleMessage(msg);
		}
	};
	
	/**
	 * 消息处理
	 */
	@Override
	public void baseHandleMessage(Message msg) {

	}

	/**
	 * 发送消息
	 */
	@Override
	public void sendMessage(int what, Object obj) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	/**
	 * 初始事件
	 */
	@Override
	public void initComponentEvent() {

	}

	/**
	 * 初始值
	 */
	@Override
	public void initComponentValue() {

	}

	@Override
	public void toast(String message) {
		if (this.getActivity() != null  && !DisplayUtils.isEmpty(message)) {
			Toast toast = Toast.makeText(this.getActivity(), message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	@Override
	public void toast(int message) {
		// The int is passed to Toast.makeText as a string resource id. Nothing is shown while the
		// fragment is detached.
		if (this.getActivity() != null) {
			Toast toast = Toast.makeText(this.getActivity(), message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void onClick(View v) {

	}

}
