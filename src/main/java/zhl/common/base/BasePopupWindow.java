/*
 * Abstract popup base that positions its content from an anchor view's screen rectangle, using a
 * subclass-supplied computePosition, and reports show and dismiss to an optional
 * VisibilityCallback. Callers set the content with setContentLayout, which inflates the layout and
 * hands it to initContentView, and then call showAt. The constructor wires onDismiss, while showAt
 * fires onShow itself.
 */
package zhl.common.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public abstract class BasePopupWindow extends PopupWindow {

    public VisibilityCallback listener;

    /**
     * Reused buffers: location receives screen coordinates and anchorRect keeps the last anchor's
     * bounds, so a null anchor reuses the previous rectangle, or an empty one on first use.
     */
    private final int[] location = new int[2];
    private final Rect anchorRect = new Rect();
    private Boolean anchorAsParent = false;

    protected Context context;

    public BasePopupWindow(Context theContext) {
        super(theContext);
        context = theContext;
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(false);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(android.R.style.Animation_Dialog);
        setBackgroundDrawable(new ColorDrawable(0x00000000));

        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onDismiss();
                }

            }
        });


    }

    public void setAnchorAsParent(Boolean param) {
        anchorAsParent = param;
    }

    public void setContentLayout(int layoutId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent, so layout params declared on the layout's root view are not
        // applied.
        setContentView(inflater.inflate(layoutId, null));

        initContentView(getContentView());
    }

    public void showAt(View anchorView) {
        View contentView = getContentView();

        if (contentView == null) {
            throw new IllegalStateException("You need to set the content view using the setContentView method");
        }

        int[] loc = location;

        if (anchorView != null) {
            anchorView.getLocationOnScreen(loc);
            // For example, a 100x40 anchor at screen position (20, 300) gives the rectangle (20,
            // 300, 120, 340).
            anchorRect.set(loc[0], loc[1], loc[0] + anchorView.getWidth(), loc[1] + anchorView.getHeight());
        }

        int[] xy = computePosition(anchorRect, contentView);

        // By default the popup is shown over the activity's root view, which requires context to
        // be an Activity; with anchorAsParent it uses the anchor's window instead. In both cases
        // computePosition's x and y are applied with NO_GRAVITY.
        if (!anchorAsParent) {
            View root = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
            showAtLocation(root, Gravity.NO_GRAVITY, xy[0], xy[1]);
        } else {
            showAtLocation(anchorView, Gravity.NO_GRAVITY, xy[0], xy[1]);
        }

        if (listener != null) listener.onShow();
    }

    public void setListener(VisibilityCallback listener) {
        this.listener = listener;
    }

    protected abstract void initContentView(View contentView);

    protected abstract int[] computePosition(Rect anchorRect, View content);

}
