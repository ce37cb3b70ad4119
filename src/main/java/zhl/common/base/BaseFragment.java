/*
 * Fragment base that adds page-view analytics, visibility hooks driven by setUserVisibleHint, and
 * a one-time guide image placed over a view in the host activity's window. Analytics calls pair up
 * around the lifecycle: onResume starts a page through AnalyticsTracker, and onPause first reports
 * a page view, then ends the page under both this fragment's and the host activity's simple names.
 * addGuideImage stores the content id and adds the image, the first touch removes it and marks it
 * shown, and onStop removes any image still present.
 */
package zhl.common.base;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.sdk.android.man.MANPageHitBuilder;

import zhl.common.basepoc.AbsPocBFragment;
import zhl.common.utils.GuideUtils;
import zhl.common.utils.analytics.AnalyticsTracker;
import zhl.common.utils.analytics.PageNameUtils;

public class BaseFragment extends AbsPocBFragment {
    private MANPageHitBuilder hitBuilder;
    private int contentViewId = 0;
    private ImageView overlayImage = null;
    /**
     * Mirrors the last value passed to setUserVisibleHint so that subclasses can read it.
     */
    protected boolean userVisible;
    private boolean tracking;
    private long resumeTime;

    @Override
    public void onStart() {
        super.onStart();
    }

    public void addGuideImage(int contentViewId, final int imageId) {
        this.contentViewId = contentViewId;
        // Searches the host activity's window, so contentViewId may name any view in the host, not
        // only one in this fragment; the fragment must be attached.
        Window window = getActivity().getWindow();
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
                        // Keyed by the concrete subclass's full name, the same key that
                        // addGuideImage checks.
                        GuideUtils.setGuideShown(getActivity(), BaseFragment.this.getClass().getName());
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
        if (overlayImage != null) {
            Window window = getActivity().getWindow();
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

    @Override
    public void onPause() {
        reportPageView();
        super.onPause();
        // Still needs getActivity() to name the host, so the fragment must be attached at this
        // point.
        AnalyticsTracker.getInstance().onPageEnd(getClass().getSimpleName(), getActivity().getClass().getSimpleName());

    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().onPageStart();
    }

    /**
     * Pager adapters call this method, and it may run before the view exists, so the hooks can
     * fire before onCreateView.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        // Every call fires a hook even when visibility did not change; for example, two true calls
        // in a row run onVisible twice.
        if (getUserVisibleHint()) {
            userVisible = true;
            //由不可见变成可见
            dispatchVisible();
        } else {
            userVisible = false;
            //由可见变成不可见
            onInvisible();
        }

    }

    /**
     * Subclasses may override this to gate onVisible; by default it forwards directly.
     */
    protected void dispatchVisible() {
        onVisible();
    }

    protected void onVisible() {
    }

    protected void onInvisible() {
    }

    /**
     * The page name comes only from the simple class name through PageNameUtils, unlike the
     * activity base, which prefers the on-screen title.
     */
    public void reportPageView() {
        String pageName = PageNameUtils.getPageName(this.getClass().getSimpleName());
        AnalyticsTracker.getInstance().track(new String[]{"pageName", pageName});
    }

}
