/*
 * Common activity base that forces portrait orientation except for a fixed set of activity names,
 * reports a page-view event on every resume, and can lay a full-screen guide image over a content
 * view until the first touch. The guide path runs from addGuideImage to the touch listener, which
 * calls removeGuideImage to detach the image and record the class as shown through GuideUtils, so
 * later calls skip it. onStop takes a leftover image off again, using the view id that
 * addGuideImage saved. ALAnalytics takes the page name from the on-screen title, or else from
 * PageNameUtils.
 */
package zhl.common.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.R;

import zhl.common.basepoc.AbsPocBActivity;
import zhl.common.utils.GuideUtils;
import zhl.common.utils.analytics.AnalyticsTracker;
import zhl.common.utils.analytics.PageNameUtils;

public class BaseActivity extends AbsPocBActivity {

    private int myContentViewId = 0;
    private ImageView guideImage = null;
    /**
     * Simple class names exempt from the portrait lock; matching uses only getSimpleName, so any
     * class with the same simple name in another package matches too.
     */
    private String[] mClassNameArr = {"ABCTimeBookInfoActivity", "AbcPracticeActivity", "AbcPKSentencesActivity", "AbcPKWordsActivity", "AbcWordsPreviewReportActivity", "AbcPracticeResultActivity", "ABCTimeQuizActivity", "AbcPkResultActivity",
            "PkPrepareActivity", "ABCTimeQuizResultActivity", "ABCTimeReadActivity", "ABCTimeReadResultActivity", "AbcPracticeReportActivity", "AbcPkSentenceReportActivity"};

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate but before any content is set, because window features must
        // be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //统一全局竖屏
        if (!isListedActivity()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Linear scan that stops at the first exact, case-sensitive match; for example
     * AbcPracticeActivity returns true, while AbcPracticeActivity2 returns false.
     */
    private boolean isListedActivity() {
        boolean isListed = false;
        String simpleName = getClass().getSimpleName();
        for (String activityClassName : mClassNameArr) {
            if (simpleName.equals(activityClassName)) {
                isListed = true;
                break;
            }
        }
        return isListed;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Tracking runs before super.onResume, so the title view is read as it stands when the
        // activity comes back to the foreground.
        ALAnalytics();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void finish() {
        super.finish();

    }

    /**
     * Returns without adding anything when the content view is not found, when GuideUtils already
     * marks this class name as shown, when the parent is not a FrameLayout, or when imageId is 0.
     * The id is stored even on those early returns, and onStop uses it to find the parent again.
     */
    public void addGuideImage(int contentViewId, final int imageId) {
        myContentViewId = contentViewId;
        Window window = getWindow();
        final View viewById = window.getDecorView().findViewById(contentViewId);
        if (viewById == null || GuideUtils.isGuideShown(this, getClass().getName())) {
            return;
        }
        ViewParent parent = viewById.getParent();
        if (parent instanceof FrameLayout) {
            final FrameLayout parentLayout = (FrameLayout) parent;
            if (imageId != 0) {
                guideImage = new ImageView(this);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                guideImage.setLayoutParams(layoutParams);
                guideImage.setScaleType(ImageView.ScaleType.FIT_XY);
                guideImage.setImageResource(imageId);
                // The first touch of any kind, including the initial down event, removes the
                // overlay and marks the guide shown; returning false leaves the event unconsumed.
                guideImage.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        removeGuideImage(parentLayout);
                        return false;
                    }
                });
                parentLayout.addView(guideImage);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only acts when an overlay was created; the image is removed without setting the shown
        // flag, so a later addGuideImage call can show the guide again.
        if (guideImage != null) {
            Window window = getWindow();
            final View viewById = window.getDecorView().findViewById(
                    myContentViewId);
            if (viewById != null) {
                ViewParent parent = viewById.getParent();
                if (parent != null && parent instanceof FrameLayout) {
                    final FrameLayout parentLayout = (FrameLayout) parent;
                    parentLayout.removeView(guideImage);
                }
            }
        }
    }

    /**
     * Detaches the image and records the class's full name with GuideUtils, which is the same key
     * addGuideImage checks.
     */
    private void removeGuideImage(FrameLayout parentLayout) {
        parentLayout.removeView(guideImage);
        GuideUtils.setGuideShown(BaseActivity.this, getClass().getName());
    }

    public void ALAnalytics() {
        // The cast assumes that the tv_title id, when present in this layout, belongs to a
        // TextView.
        TextView viewById = (TextView) findViewById(R.id.tv_title);
        String title = null;
        // A missing title view and a title whose trimmed text is empty both fall back to the page
        // name derived from the simple class name.
        if (viewById != null) {
            title = viewById.getText().toString().trim();
            if (TextUtils.isEmpty(title)) {
                title = PageNameUtils.getPageName(this.getClass().getSimpleName());
            }
        } else {
            title = PageNameUtils.getPageName(this.getClass().getSimpleName());
        }
        // The event is passed as a key/value array: the key pageName followed by the chosen title.
        AnalyticsTracker.getInstance().track(new String[]{"pageName", title});
    }

}
