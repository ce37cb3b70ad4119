/*
 * Gives dialog fragments guarded show and dismiss, plus the same request and dialog helpers as the
 * activity base. show, showDialog and dismiss catch IllegalStateException and only print it, so a
 * call at the wrong point in the fragment lifecycle is dropped rather than crashing. Requests are
 * tagged with this fragment's hashCode. The loading layout here is an instance field set per
 * dialog, and dialogs are built against getActivity().
 */
package zhl.common.basepoc;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import zhl.common.base.ErrorDialogFragment;
import zhl.common.base.ProgressDialogFragment;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestSender;
import zhl.common.request.Request;

public abstract class AbsPocBDialogFragment extends AbsBDialogFragment{
	/**
	 * Class name string that showDialog uses as the fragment tag, so every instance of one
	 * subclass shares the same tag.
	 */
	protected final String tag = getClass().toString();
	
	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	public void showDialog(FragmentActivity context) {
		try {
			// Shows through the activity's support FragmentManager. The call dispatches to the
			// overridden show below, so its guard applies as well.
			show(context.getSupportFragmentManager(), tag);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void show(FragmentManager arg0, String arg1) {
		try {
			// FragmentManager throws IllegalStateException when a transaction is committed after
			// the host has saved its state. Here it is caught and printed.
			super.show(arg0, arg1);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	};
	
	protected void showDataErrorDialog(String message,DialogInterface.OnClickListener button1Listener) {
		if(message==null || message.equals("")) message = "\u7f51\u7edc\u5f02\u5e38";
		ErrorDialogFragment.Builder builder = new ErrorDialogFragment.Builder(getActivity());
		builder.setMessage(message).setButtonListener(button1Listener).show();
	}
	
	/**
	 * Instance field, 0 until setLoadingLayout runs on this dialog.
	 */
	private int loadingLayout;
	public void setLoadingLayout(int layout){
		this.loadingLayout = layout;
	}

	protected void showLoadingDialog() {
		ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(getActivity(),loadingLayout);
		// Unlike the activity and fragment bases, this leaves cancelable at the builder's default.
		builder.show();
	}

	protected void hideLoadingDialog() {
		ProgressDialogFragment.hide(getActivity());
	}
	
	/**发起网络访问 */
	public void executeLoadingCanStop(final Request request, RequestCallback callback,com.android.network.CacheConfig mCacheConfig) {
		ProgressDialogFragment.Builder b = new ProgressDialogFragment.Builder(getActivity(),loadingLayout);
		b.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				stop(request);
			}
		}).show();
		request.setTag(this.hashCode());
		RequestSender.send(request, callback, mCacheConfig);
	}
	
	public void executeLoadingCanStop(final Request request, RequestCallback callback) {
		ProgressDialogFragment.Builder b = new ProgressDialogFragment.Builder(getActivity(),loadingLayout);
		b.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				stop(request);
			}
		}).show();
		request.setTag(this.hashCode());
		RequestSender.send(request, callback);
	}
	
	/**发起网络访问 */
	public void execute(Request request, RequestCallback callback,com.android.network.CacheConfig mCacheConfig) {
		request.setTag(this.hashCode());
		RequestSender.send(request, callback, mCacheConfig);
	}
	public void execute(Request request, RequestCallback callback) {
		request.setTag(this.hashCode());
		RequestSender.send(request, callback);
	}
	public void execute(Request request) {
		request.setTag(this.hashCode());
		RequestSender.send(request, null);
	}
	/** 停止网络访问 */
	public void stop(Request request) {
		request.cancel();
	}
}
