/*
 * Shows at most one loading dialog per activity, all under one fixed fragment tag. Builder.show
 * creates the fragment, removes any tagged one in the same transaction and commits with state loss
 * allowed. Because that commit runs later, a just-shown dialog may not yet be found by tag, so
 * SHOWN keeps a weak reference per activity that both hide and show use to dismiss it. Settings
 * are held in plain fields, so a copy restored from saved state dismisses itself.
 */
package zhl.common.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 网络请求时的加载框，每个界面最多一个
 */
public class ProgressDialogFragment extends DialogFragment {

	/**
	 * The same tag is used by show and hide, so findFragmentByTag returns the activity's single
	 * loading dialog once its add has run.
	 */
	private static final String DIALOG_TAG = "zhl.common.base.progressDialog";
	/** 每个界面最近显示的加载框（提交是异步的，hide 时可能还找不到它） */
	private static final java.util.Map<FragmentActivity, java.lang.ref.WeakReference<ProgressDialogFragment>> SHOWN = new java.util.WeakHashMap<>();

	/**
	 * These three are set directly by Builder.show rather than through arguments, so they are lost
	 * when the fragment is rebuilt from saved state.
	 */
	private int layoutRes;
	private String message;
	private DialogInterface.OnCancelListener cancelListener;

	/** 关闭界面上的加载框（没有时什么也不做） */
	public static void hide(FragmentActivity activity) {
		if (activity == null) {
			return;
		}
		Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
		if (prev instanceof DialogFragment) {
			((DialogFragment) prev).dismissAllowingStateLoss();
		}
		// Passing prev lets dismissPending skip the fragment just dismissed above instead of
		// dismissing it twice.
		dismissPending(activity, prev);
	}

	/** 已提交、可能还没加到界面上的加载框：在它的添加之后排一个移除（已关闭的不再处理） */
	private static void dismissPending(FragmentActivity activity, Fragment prev) {
		// Removing the entry means a later hide or show will not act on the same fragment again.
		java.lang.ref.WeakReference<ProgressDialogFragment> ref = SHOWN.remove(activity);
		ProgressDialogFragment shown = ref == null ? null : ref.get();
		if (shown != null && shown != prev) {
			shown.dismissAllowingStateLoss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 界面重建时恢复的加载框：它等的请求已随旧界面取消，设置和取消回调也不在了，不再显示
		if (savedInstanceState != null) {
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		dialog.setContentView(createContent());
		// Only outside taps are ignored here; back still cancels unless
		// Builder.setCancelable(false) was used.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	private View createContent() {
		if (layoutRes != 0) {
			// Inflated without a parent, so the layout's root layout params are not applied.
			View view = LayoutInflater.from(getActivity()).inflate(layoutRes, null);
			TextView text = findText(view);
			if (text != null && message != null) {
				text.setText(message);
			}
			return view;
		}
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// Padding of 16 dp in pixels, truncated; at density 2.0 this gives 32 px.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(getActivity()));
		if (message != null) {
			TextView text = new TextView(getActivity());
			text.setText(message);
			text.setPadding(padding, 0, 0, 0);
			layout.addView(text);
		}
		return layout;
	}

	/**
	 * Depth-first, pre-order search that returns the first TextView or subclass (Button,
	 * EditText), or null when the tree has none.
	 */
	private static TextView findText(View view) {
		if (view instanceof TextView) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView text = findText(group.getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Runs on cancel (back press when cancelable), not on dismissAllowingStateLoss from hide
		// or show.
		if (cancelListener != null) {
			cancelListener.onCancel(dialog);
		}
	}

	public static class Builder {
		private final FragmentActivity activity;
		private final int layoutRes;
		private String message;
		private boolean cancelable = true;
		private DialogInterface.OnCancelListener cancelListener;

		/** layoutRes 为 0 时使用默认的进度圈加文字 */
		public Builder(FragmentActivity activity, int layoutRes) {
			this.activity = activity;
			this.layoutRes = layoutRes;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
			this.cancelListener = cancelListener;
			return this;
		}

		/** 显示（替换界面上已有的加载框） */
		public void show() {
			// No dialog is shown for a finishing activity or a null one.
			if (activity == null || activity.isFinishing()) {
				return;
			}
			FragmentManager fm = activity.getSupportFragmentManager();
			ProgressDialogFragment fragment = new ProgressDialogFragment();
			fragment.layoutRes = layoutRes;
			fragment.message = message;
			fragment.cancelListener = cancelListener;
			fragment.setCancelable(cancelable);
			android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
			// Any tagged dialog is removed and the new one added in one transaction, so the old
			// one is replaced rather than stacked.
			Fragment prev = fm.findFragmentByTag(DIALOG_TAG);
			if (prev != null) {
				ft.remove(prev);
			}
			// Handles a dialog committed earlier whose add has not yet run and so was not found by
			// tag.
			dismissPending(activity, prev);
			ft.add(fragment, DIALOG_TAG).commitAllowingStateLoss();
			// Recorded after commit so that a hide called before the transaction executes can
			// still reach this fragment.
			SHOWN.put(activity, new java.lang.ref.WeakReference<>(fragment));
		}
	}
}
