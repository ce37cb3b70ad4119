/*
 * Gives fragments the activity base's network and dialog helpers, resolved through getActivity().
 * Every execute and executeLoadingCanStop variant tags its request with this fragment's hashCode
 * before RequestSender.send, and onDestroy cancels by that tag, so requests issued here are tied
 * to the fragment's life. showLoadingDialog makes the loading dialog non-cancelable, while
 * executeLoadingCanStop attaches a cancel listener that stops its request.
 */
package zhl.common.basepoc;

import android.content.DialogInterface;

import zhl.common.base.ErrorDialogFragment;
import zhl.common.base.ProgressDialogFragment;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestSender;
import zhl.common.request.Request;

public abstract class AbsPocBFragment extends AbsBFragment{
	/** 设置对话框资源索引 */
	private static int loadingLayout; 
	public static void setLoadingLayout(int layout){
		AbsPocBFragment.loadingLayout = layout;
	}
	
	protected void showDataErrorDialog(String message,DialogInterface.OnClickListener button1Listener) {
		// Null or empty text falls back to a fixed default message.
		if(message==null || message.equals("")) message = "\u7f51\u7edc\u5f02\u5e38";
		ErrorDialogFragment.Builder builder = new ErrorDialogFragment.Builder(getActivity());
		builder.setMessage(message).setButtonListener(button1Listener).show();
	}
	
	protected void showLoadingDialog() {
		ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(getActivity(),loadingLayout);
		builder.setCancelable(false).show();
	}
	
	protected void showLoadingDialog(String msg) {
		ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(getActivity(),loadingLayout);
		builder.setMessage(msg).setCancelable(false).show();
	}
	
	protected void hideLoadingDialog() {
		ProgressDialogFragment.hide(getActivity());
	}
	
	/**发起网络访问 */
	public void executeLoadingCanStop(final Request request, RequestCallback callback,com.android.network.CacheConfig mCacheConfig) {
		// The dialog is hosted by getActivity(), so this depends on the fragment being attached.
		// Cancelling the dialog cancels only this request.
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
	@Override
	public void onDestroy() {
		// Cancels all requests tagged with this fragment's hashCode before the fragment itself is
		// destroyed.
		RequestSender.cancelByTag(this.hashCode());
		super.onDestroy();
	}
	
}
