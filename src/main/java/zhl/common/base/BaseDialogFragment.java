/*
 * Dialog fragment base that reports show and dismiss to an optional VisibilityCallback and can
 * overlay a one-time guide image inside the dialog's window. Both showDialog overloads go through
 * show with the fixed tag, so callback.onShow fires there. dismiss uses the state-loss-tolerant
 * variant before calling onDismiss. The guide overlay follows the same add, touch-to-remove and
 * onStop cleanup pattern as the activity base, but searches the dialog's decor view.
 */
package zhl.common.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import zhl.common.basepoc.AbsPocBDialogFragment;
import zhl.common.utils.GuideUtils;

public class BaseDialogFragment extends AbsPocBDialogFragment {
    /**
     * Fixed fragment tag used by both showDialog overloads.
     */
    protected final String tag2 = "DD";
    public VisibilityCallback callback;
    private ImageView overlayImage;
    private int contentViewId = 0;

    public BaseDialogFragment() {
        super();
    }

    @Override
    public void dismiss() {
        // dismissAllowingStateLoss avoids the exception that is raised when dismissing after the
        // host has saved its state; the callback fires right after.
        super.dismissAllowingStateLoss();
        if (callback != null) callback.onDismiss();
    }

    /**
     * Does nothing when the fragment is not attached to an activity.
     */
    public void showDialog() {
        if (getActivity() != null)
            show(getActivity().getSupportFragmentManager(), tag2);
    }

    @Override
    public void showDialog(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), tag2);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        // onShow fires as soon as the show transaction is committed, and that commit runs
        // asynchronously, so the dialog view may not exist yet.
        if (callback != null) {
            callback.onShow();
        }
    }

    public void setCallback(VisibilityCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Precondition: the dialog must already exist, because getDialog() is dereferenced without a
     * check.
     */
    public void addGuideImage(int contentViewId, final int imageId) {
        this.contentViewId = contentViewId;
        Window window = getDialog().getWindow();
        final View viewById = window.getDecorView().findViewById(contentViewId);
        if (viewById == null || GuideUtils.isGuideShown(getActivity(), getClass().getName())) {
            return;
        }
        ViewParent parent = viewById.getParent();
        if (parent instanceof FrameLayout) {
            final FrameLayout parentLayout = (FrameLayout) parent;
            if (imageId != 0) {
                overlayImage = new ImageView(getActivity());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                overlayImage.setLayoutParams(layoutParams);
                overlayImage.setScaleType(ImageView.ScaleType.FIT_XY);
                overlayImage.setImageResource(imageId);
                overlayImage.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        parentLayout.removeView(overlayImage);
                        // The shown flag is keyed by the concrete subclass's full name, which
                        // matches the check at the top of addGuideImage.
                        GuideUtils.setGuideShown(getActivity(), BaseDialogFragment.this.getClass().getName());
                        return false;
                    }
                });
                parentLayout.addView(overlayImage);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes a leftover overlay when the fragment stops, without marking the guide as shown.
        if (overlayImage != null) {
            Window window = getDialog().getWindow();
            final View viewById = window.getDecorView().findViewById(contentViewId);
            if (viewById != null) {
                ViewParent parent = viewById.getParent();
                if (parent != null && parent instanceof FrameLayout) {
                    final FrameLayout parentLayout = (FrameLayout) parent;
                    parentLayout.removeView(overlayImage);
                }
            }
        }
    }

}
