/*
 * Base activity for the shared BaseView contract. It keeps itself as context and activity, hides
 * the window title unless setHaveTitle(true) ran first, and registers with ActivityStack between
 * onCreate and onDestroy. Messages queued through sendMessage come back through the handler to
 * baseHandleMessage, which subclasses override. Toasts are short and centered.
 */
package zhl.common.basepoc;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import zhl.common.utils.DisplayUtils;

public abstract class AbsBActivity extends FragmentActivity implements View.OnClickListener, BaseView {
	protected FragmentActivity activity;
	protected Context context;
	/**
	 * Created without a Looper, so it is bound to the thread that constructs the activity,
	 * normally the main thread. Messages sent from any thread are delivered there later, not
	 * inline.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			baseHandleMessage(msg);
		}
	};

	/**
	 * Read only once, in onCreate, so setHaveTitle must be called before super.onCreate to have
	 * any effect.
	 */
	private boolean mHaveTitle = false;

	public void setHaveTitle(boolean isTitle) {
		mHaveTitle = isTitle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		activity = this;

		if (!mHaveTitle) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		ActivityStack.register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.unregister(this);
	}
	
	/*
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
		if (this != null &&  !DisplayUtils.isEmpty(message)) {
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void toast(int message) {
		if (this != null) {
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void onClick(View v) {

	}

}
