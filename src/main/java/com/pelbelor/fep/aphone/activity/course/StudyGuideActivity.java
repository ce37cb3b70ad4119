/*
 * Shows a course catalog as a vertical path of chapter nodes stacked bottom-up, with a robot
 * sprite that walks along arcs and straight runs between nodes and a treasure box at the top end.
 * onCreate sends two requests: the catalog's resource list builds the chapter views and the robot
 * animator, and a cached config request picks a random background image, downloading it when it is
 * not on disk and showing it when a LoadStateEvent reports success. Tapping a reachable chapter
 * walks the robot one step along a computed Path, or jumps it directly, and then plays the chapter
 * through CourseController. A later intent carrying an updated resource refreshes lock states and
 * moves on to the next chapter. currentChapterIndex is shared by all of these: -1 means not
 * started and resources.size() means the end box, and onDestroy saves it per catalog and user in
 * preferences.
 */
package com.pelbelor.fep.aphone.activity.course;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.config.CoursePurview;
import com.pelbelor.fep.aphone.config.UserSessionManager;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.dialog.StudyGuidePassIssueDialog;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.event.LoadStateEvent;
import com.pelbelor.fep.aphone.event.PointEvent;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.course.CatalogResources;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.entity.course.CourseSeriesBgEntity;
import com.pelbelor.fep.aphone.entity.course.TreasureBoxEntity;
import com.pelbelor.fep.aphone.entity.spoken.SpokenConfigEntity;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.CourseController;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.image.loader.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.JsonHp;
import zhl.common.utils.PreferenceUtils;
import zhl.common.utils.IdUtils;

public class StudyGuideActivity extends BaseActivity implements StudyGuidePassIssueDialog.PassIssueListener, RequestCallback {
    /**
     * Length in dp of the straight run for the first step onto chapter 0; it is converted to
     * pixels before being passed to buildRobotPath as pathLength.
     */
    private final float initialInset = 40f;
    /**
     * Straight-run lengths in dp for the step into chapter 1, for steps between middle chapters,
     * and for steps to or from the end; the sign given at the call site also sets which way the
     * robot faces.
     */
    private final float firstArcRadius = 153f, middleArcRadius = 162f, endArcRadius = 145f;
    public final static int STATUS_ACTIVE = 1;
    public final static int ANIMATION_SHORT_DURATION = 800;
    public final static int ANIMATION_LONG_DURATION = 1500;
    /**
     * Intent extra keys: the catalog starts the screen through launchFromCatalog, while the
     * resource and replay flag are read later in onNewIntent, as sent by launchFromResource.
     */
    private final static String  EXTRA_CATALOG = "KEY_CATALOG";
    public final static String  EXTRA_RESOURCE = "RESOURCE";
    public final static String  EXTRA_FLAG = "FLAG";
    /**
     * Opens the guide when the catalog is unlocked (lock == 1) or its course type is enabled;
     * otherwise it shows the member-required dialog with the key from getCourseTypeKey. NEW_TASK
     * is added only when the context is not a BaseActivity, because Android needs that flag to
     * start an activity from a context that is not an activity.
     */
    public static void launchFromCatalog(Context context, CourseCatalogEntity catalog) {
        String key = getCourseTypeKey(catalog.course_type);
        if(catalog.lock == 1 || CoursePurview.isCourseEnabled(catalog.course_type)) {
            Intent intent = new Intent(context, StudyGuideActivity.class);
            intent.putExtra(EXTRA_CATALOG, catalog);
            if(!(context instanceof BaseActivity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else {
            AppDialogs.showMemberRequiredDialog(context, false, key);
        }
    }

    /**
     * Passes an updated resource to the guide, which onNewIntent reads from EXTRA_RESOURCE and
     * EXTRA_FLAG; replay true plays the current chapter again instead of advancing. Access is
     * checked here with hasPurview on the type key rather than with isCourseEnabled.
     */
    public static void launchFromResource(Context context, CourseResourceEntity resource, boolean replay) {
        String key = getCourseTypeKey(resource.course_type);
        if(resource.lock == 1 || CoursePurview.hasPurview(key)) {
            Intent intent = new Intent(context, StudyGuideActivity.class);
            intent.putExtra(EXTRA_RESOURCE, resource);
            intent.putExtra(EXTRA_FLAG, replay);
            context.startActivity(intent);
        } else {
            AppDialogs.showMemberRequiredDialog(context, false, key);
        }
    }

    /**
     * Maps a course type number to its purview key string; any type not listed, including 7, goes
     * to CoursePurview.getExtendCourseKey. For example, course_type 4 gives
     * "ZHL_READING_TRAINING".
     */
    private static String getCourseTypeKey(int course_type) {
        String key;
        switch (course_type) {
            case 1:
                key = "ZHL_EARLY_READING";
                break;
            case 2:
                key = "ZHL_STUDY_BEFORE_CLASS";
                break;
            case 3:
                key = "ZHL_CONSOLIDATE_AFTER_CLASS";
                break;
            case 4:
                key = "ZHL_READING_TRAINING";
                break;
            case 5:
                key = "ZHL_GRAMMAR_TRAINING";
                break;
            case 6:
                key = "ZHL_LISTENING_TRAINING";
                break;
            case 8:
                key = "ZHL_XIAOSHENGCHU";
                break;
            case 9:
                key = "ZHL_EXPAND_COURSE";
                break;
            case 10:
                key = "ZHL_BEI_WORD";
                break;
            default:
                key = CoursePurview.getExtendCourseKey(course_type);
        }
        return key;
    }

    @ViewInject(R.id.tv_back)
    TextView backButton;
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.ll_guide)
    RelativeLayout guideContainer;
    @ViewInject(R.id.iv_robot)
    ImageView robotImage;
    @ViewInject(R.id.iv_study_guide_tip)
    ImageView robotTipImage;
    /**
     * FrameLayout whose screen position is subtracted from other views' positions, so the robot's
     * margins are in this layout's coordinates.
     */
    @ViewInject(R.id.fl_robot_screen)
    FrameLayout robotScreen;
    @ViewInject(R.id.scroll_view)
    ScrollView scrollView;
    @ViewInject(R.id.sdv_bg)
    SimpleDraweeView backgroundImage;

    /**
     * Created once per layout build in setupRobotAnimation; each move sets a new Path on
     * pathUpdater and restarts this same animator.
     */
    RobotPathUpdater pathUpdater;
    ValueAnimator robotAnimator;
    /**
     * Frame animations shown while walking; which one plays depends on facingLeft, which
     * buildRobotPath sets from the sign of its straight-run length.
     */
    private AnimationDrawable robotLeftRun, robotRightRun;

    /**
     * Bright line backgrounds indexed by the same 0 to 4 layout variant as the chapter items;
     * applyChapterBackground applies them only to unlocked chapters.
     */
    int[] lineDrawables = new int[]{
            R.drawable.guide_line1_green,
            R.drawable.guide_line2_green,
            R.drawable.guide_line3_green,
            R.drawable.guide_line4_green,
            R.drawable.guide_line5_green

    };
    /**
     * Treasure box state from the server: 0 plays the box's frame animation and makes it
     * clickable, and it becomes 1 after a successful open.
     */
    private int boxStatus;
    private List<CourseResourceEntity> resources;
    private ArrayList<View> chapterViews;
    private CourseCatalogEntity catalog;
    private boolean advancePending = false;
    /**
     * Read by onAnimationStart and resetRobotImage to pick the left or right robot frames.
     */
    private boolean facingLeft;
    /**
     * When false, the next finished walk shows the tip bubble instead of playing the chapter;
     * onAnimationEnd resets it to true after every walk.
     */
    private boolean placeAtChapter = true;
    /**
     * Read by buildRobotPath to decide whether the straight run starts at the top or the bottom of
     * the first arc.
     */
    private boolean movingBackward;

    /**
     * -1 before the first chapter, 0 to size-1 while on a chapter, and resources.size() at the
     * treasure box.
     */
    private int currentChapterIndex = -1;
    /**
     * Radius in pixels of every arc the robot walks, set from 44.5dp.
     */
    private int arcRadius;
    /**
     * Visible scroll height used to centre targets in the viewport.
     */
    private int viewportHeight;
    /**
     * Starting top margin in dp below the first chapter, kept so onAgain can put the robot back.
     */
    private float robotTopOffset;
    /**
     * Pixels per dp, used for the treasure box offsets.
     */
    private int dpUnit;
    private boolean robotAnimating = false;
    /**
     * Highest index of a chapter that counts as passed; chapter lastUnlockedIndex + 1 is the one
     * open to play next.
     */
    private int lastUnlockedIndex = -1;
    private View currentChapterView;
    /**
     * Chapter image that a tap on the robot clicks again.
     */
    private View robotTargetView;
    /**
     * Chosen in onSuccess and read again when the download event arrives.
     */
    private String backgroundImageUrl;
    CourseController resourcePlayer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.study_guide_activity);
        ViewUtils.inject(this);
        // Registered for LoadStateEvent from the background download; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        robotImage.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        dpUnit = CommonUtils.dpToPx(this, 1);
        resourcePlayer = new CourseController(this);
        robotLeftRun = (AnimationDrawable) getResources().getDrawable(R.drawable.robot_left_run);
        robotRightRun = (AnimationDrawable) getResources().getDrawable(R.drawable.robot_right_run);

        // Fixed arc radius shared by buildRobotPath and pointOnArc.
        arcRadius = CommonUtils.dpToPx(this, 44.5f);

        catalog = (CourseCatalogEntity) getIntent().getSerializableExtra(EXTRA_CATALOG);
        // Without a catalog, or with catalog id 0, there is nothing to load, so the screen closes
        // before any request is sent.
        if(catalog == null || catalog.catalog_id == 0) {
            finish();
            return;
        }
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/AndikaBasic.ttf");
        if(null != typeFace) {
            titleView.setTypeface(typeFace);
        }
        titleView.setText(catalog.catalog_en_text);
        showLoadingDialog();
        // Requests the chapter list and box status; no chapter view exists until onSuccess handles
        // this reply.
        execute(RequestFactory.create(ApiRegistry.CATALOG_RESOURCES_BOX_REQUEST, catalog.catalog_id, catalog.course_type), this);
        // The background config is cached, with 60 * 60 = 3600 passed to CacheConfig as its
        // lifetime value.
        com.android.network.CacheConfig config = new com.android.network.CacheConfig(com.android.network.CacheConfig.CachePolicy.DEFAULT, com.android.network.CacheConfig.CacheMode.CACHE, 60 * 60);
        execute(RequestFactory.create(ApiRegistry.CONFIG_REQUEST, "course_background_img_url"), this, config);
        // Screen height minus 44dp; for example, a 1920px screen at 3x density gives 1920 - 132 =
        // 1788.
        viewportHeight = getResources().getDisplayMetrics().heightPixels;
        viewportHeight -= CommonUtils.dpToPx(this, 44);
    }

    /**
     * Inflates one view per resource, stacks the views bottom-up with RelativeLayout ABOVE rules,
     * and sizes the container to their summed dp heights. Item 0 uses layout 1 and adds 113dp;
     * middle items alternate layouts 2 and 3 by odd or even index; the last item uses layout 4 or
     * 5 by the parity of its index. Each of those adds 89dp, so 4 resources give 113 + 3 * 89 =
     * 380dp. resources must already be set, because backgrounds and locks depend on it.
     */
    private void buildChapterViews() {
        // 确定最新解锁章节的index
        updateLastUnlocked();

        chapterViews = new ArrayList<>();
        float totalDpHeight = 0;
        for (int i = 0; i < resources.size(); i++) {
            View v;
            if(i == 0) {
                v = getLayoutInflater().inflate(R.layout.study_guide_item1, guideContainer, false);
                totalDpHeight += 113;
            } else if(i < resources.size() - 1) {
                if(i % 2 == 1) {
                    v = getLayoutInflater().inflate(R.layout.study_guide_item2, guideContainer, false);
                } else {
                    v = getLayoutInflater().inflate(R.layout.study_guide_item3, guideContainer, false);
                }
                totalDpHeight += 89;
            } else {
                if((resources.size()-1) % 2 == 1){
                    v = getLayoutInflater().inflate(R.layout.study_guide_item4, guideContainer, false);
                } else {
                    v = getLayoutInflater().inflate(R.layout.study_guide_item5, guideContainer, false);
                }
                totalDpHeight += 89;
            }
            ChapterViewHolder vh = new ChapterViewHolder(v, i);
            applyChapterBackground(i, vh);
            // Chapter image clicks reach onClick through the iv_guide_chapter id.
            vh.chapterImage.setOnClickListener(this);
            CourseResourceEntity resource = resources.get(i);
            vh.titleText.setText(resource.title);

            // The holder is stored as the view's tag so onClick, the path updater and the refresh
            // code can get it back from the item view or from a child's parent.
            v.setTag(vh);
            // A generated id is needed because the RelativeLayout.ABOVE rule refers to the
            // previous item by id.
            v.setId(IdUtils.generateViewId());
            RelativeLayout.LayoutParams params;
            // The first item sits at the container's bottom and each later one goes above the one
            // before, so the index grows upward.
            if(chapterViews.size() != 0) {
                params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                params.addRule(RelativeLayout.ABOVE, chapterViews.get(i - 1).getId());
            } else {
                params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            v.setLayoutParams(params);

            guideContainer.addView(v);
            chapterViews.add(v);
            // A negative get_gold marks an unfinished chapter, which shows gold / 100 coins,
            // capped at ten by setCoinCount; for example, gold 350 shows three coins. Other
            // chapters show no coins and get the star image.
            if(resource.get_gold < 0) {
                vh.setCoinCount(resource.gold / 100);
            } else {
                vh.setCoinCount(0);
            }
            if(resource.get_gold >= 0) {
                vh.chapterImage.setImageResource(R.drawable.guide_chapter_star);
            }
            // Chapters up to one past the last unlocked index are open; for example,
            // lastUnlockedIndex 2 hides the lock on indices 0 to 3.
            vh.lockImage.setVisibility(i <= lastUnlockedIndex+1? View.GONE: View.VISIBLE);
        }
        // The box is part of the last item's layout; box status 0 starts its frame animation and
        // makes it clickable, and any other status sets a static image.
        ChapterViewHolder vh = (ChapterViewHolder) chapterViews.get(chapterViews.size() - 1).getTag();
        if(boxStatus == vh.STATE_FRAME_ANIM) {
            vh.showTreasureBoxFrames();
        } else {
            vh.setTreasureBoxState(boxStatus);
        }
        // The container height is set in pixels from the dp total before layout runs.
        guideContainer.getLayoutParams().height = CommonUtils.dpToPx(this, totalDpHeight);
        // The robot's starting top margin is the dp total minus 48 and 15; for example, 380dp
        // gives 317dp.
        float topMargin = totalDpHeight - 48 - 15;
        setupRobotAnimation(topMargin);
        robotTopOffset = topMargin;
    }

    /**
     * Picks the same 0 to 4 variant that buildChapterViews uses for the layout, so the bright line
     * drawable matches the item's shape. It sets the drawable only for unlocked chapters, and
     * locked ones keep the layout's own background.
     */
    private void applyChapterBackground(int i, ChapterViewHolder vh) {
        int background;
        if(i == 0) {
            background = 0;
        } else if(i < resources.size() - 1) {
            if(i % 2 == 1) {
                background = 1;
            } else {
                background = 2;
            }
        } else {
            if((resources.size()-1) % 2 == 1){
                background = 3;
            } else {
                background = 4;
            }
        }
        if (i <= lastUnlockedIndex) {
            // 已解锁，显示亮色
            vh.lineLayout.setBackgroundResource(lineDrawables[background]);
        }
    }

    /**
     * Scans all resources and keeps the last finished index, where finished means get_gold equals
     * gold or get_gold is not negative; a later finished chapter wins even when an earlier one is
     * unfinished. The value is only ever raised here, so it keeps its previous value when no
     * chapter qualifies.
     */
    private void updateLastUnlocked() {
        for (int i = 0; i < resources.size(); i++) {
            if(resources.get(i).gold == resources.get(i).get_gold || resources.get(i).get_gold >= 0) {
                lastUnlockedIndex = i;
            }
        }
    }

    /**
     * Places the robot at its saved or default position and builds one 0-to-1 animator whose
     * progress drives RobotPathUpdater along whatever Path is set later.
     */
    private void setupRobotAnimation(float topMargin) {
        FrameLayout.LayoutParams lp = createRobotLayoutParams(topMargin);

        robotImage.setLayoutParams(lp);
        robotImage.setVisibility(View.VISIBLE);
        robotAnimator = ValueAnimator.ofFloat(0, 1);
        robotAnimator.setDuration(ANIMATION_LONG_DURATION);
        pathUpdater = new RobotPathUpdater();
        robotAnimator.addUpdateListener(pathUpdater);
        robotAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // While true, taps on chapters and on the robot are ignored in onClick.
                robotAnimating = true;
                AnimationDrawable anim = facingLeft ? robotLeftRun : robotRightRun;
                robotImage.setImageDrawable(facingLeft ? robotLeftRun : robotRightRun);
                anim.start();
            }
            @Override
            public void onAnimationEnd(Animator animator) {
                robotAnimating = false;
                resetRobotImage();
                if(currentChapterIndex < resources.size()) {
                    if(placeAtChapter) {
                        playChapter(currentChapterIndex);
                    } else {
                        FrameLayout.LayoutParams robotLP = (FrameLayout.LayoutParams) robotImage.getLayoutParams();
                        FrameLayout.LayoutParams tipLP = (FrameLayout.LayoutParams) robotTipImage.getLayoutParams();
                        // The tip sits 28dp above and 35dp to the right of the robot's top-left
                        // corner.
                        tipLP.topMargin = robotLP.topMargin - CommonUtils.dpToPx(getBaseContext(), 28);
                        tipLP.leftMargin = robotLP.leftMargin + CommonUtils.dpToPx(getBaseContext(), 35);
                        robotTipImage.setLayoutParams(tipLP);
                        robotTipImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(boxStatus == 0) {
                        ChapterViewHolder vh = (ChapterViewHolder) chapterViews.get(chapterViews.size() - 1).getTag();
                        vh.treasureBoxImage.performClick();
                    }
                }
                placeAtChapter = true;
            }
            @Override
            public void onAnimationCancel(Animator animator) {
                // A cancel neither plays a chapter nor resets placeAtChapter; it only restores the
                // sitting image.
                resetRobotImage();
                robotAnimating = false;
            }
            @Override
            public void onAnimationRepeat(Animator animator) {
            }
            // Stops both run animations and shows the sitting frame for the current facing.
            public void resetRobotImage() {
                robotLeftRun.stop();
                robotRightRun.stop();
                int resId = facingLeft ? R.drawable.robot_left_sit_1 : R.drawable.robot_right_sit_1;
                robotImage.setImageResource(resId);
            }
        });
    }

    /**
     * Reads the saved position string for this catalog and user, which onDestroy writes as
     * "<module_id>,", ",end" or an empty string. Java's split drops trailing empty strings, so
     * "<module_id>," gives one element and means a chapter, while ",end" gives two elements and
     * means the end. With a saved chapter, the robot aligns to that chapter after layout; with
     * nothing saved and no current chapter, the view scrolls to the robot's start.
     */
    private FrameLayout.LayoutParams createRobotLayoutParams(float topMargin) {
        String key = "key_"+catalog.catalog_id+"_"+ OwnApplicationLike.getUserId();
        String position = PreferenceUtils.getString(this, key);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) robotImage.getLayoutParams();
        lp.topMargin = CommonUtils.dpToPx(this, topMargin);
        // Default horizontal position: the screen width minus 38dp, 284dp and 13dp, then halved.
        // For example, 1080px at 3x density gives (1080 - 114 - 852 - 39) / 2 = 37 with integer
        // division.
        lp.leftMargin = (CommonUtils.getScreenWidth(this) - CommonUtils.dpToPx(this, 18 + 20) - CommonUtils.dpToPx(this, 141 + 143) - CommonUtils.dpToPx(this, 13)) / 2;
        if(!TextUtils.isEmpty(position)) {
            String[] ss = position.split(",");
            if(ss.length != 2){
                int index = -1;
                for (int i = 0; i < resources.size(); i++) {
                    if(resources.get(i).module_id == Integer.valueOf(ss[0])) {
                        index = i;
                        break;
                    }
                }
                // When the saved module id is no longer in the list, index stays -1 and the robot
                // keeps its default position.
                if(index != -1) {
                    currentChapterView = chapterViews.get(index);
                    ChapterViewHolder vh = ((ChapterViewHolder) currentChapterView.getTag());
                    ImageView focusView = vh.chapterImage;

                    // The title is raised at once and tagged, so moveRobotToChapter will not
                    // animate it up again.
                    vh.titleText.setTranslationY(-35f);
                    vh.titleText.setTag(1);
                    robotTargetView = vh.chapterImage;
                    alignRobotToView(lp, vh, focusView);
                    currentChapterIndex = index;
                }
            } else {
                ChapterViewHolder vh = ((ChapterViewHolder) chapterViews.get(chapterViews.size() - 1).getTag());
                alignRobotToView(lp, vh, vh.treasureBoxImage);
                // At the end position, currentChapterIndex equals the resource count.
                currentChapterIndex = resources.size();
            }

        } else if(currentChapterIndex == -1) {
            // Runs after the first layout, when robotImage.getTop is known, and then removes
            // itself so it runs only once.
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    scrollView.scrollTo(0, robotImage.getTop());
                }
            });
        }
        return lp;
    }

    /**
     * Waits for the first layout pass so that screen positions are real, then places the robot on
     * the chapter image's vertical centre in robotScreen coordinates and scrolls that point to
     * mid-viewport. For the treasure box, it shifts the robot 55dp right when the resource count
     * is even or left when it is odd, and 34dp down.
     */
    private void alignRobotToView(final FrameLayout.LayoutParams lp, final ChapterViewHolder vh, final ImageView focusView) {
        focusView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                focusView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int[] location = new int[2];
                focusView.getLocationOnScreen(location);

                int[] screenLocation = new int[2];
                robotScreen.getLocationOnScreen(screenLocation);

                // y = image top + half the chapter image height - robot height, so the robot's
                // bottom rests on the node's centre line.
                Point p = new Point(location[0] - screenLocation[0], location[1] - screenLocation[1] + vh.chapterImage.getHeight()/2 - robotImage.getHeight());
                lp.topMargin = p.y;
                lp.leftMargin = p.x;

                if(focusView.getId() == R.id.iv_treasure_box) {
                    if(resources.size() % 2 == 0) {
                        lp.leftMargin += 55 * dpUnit;
                    } else {
                        lp.leftMargin -= 55 * dpUnit;
                    }
                    lp.topMargin += 34 * dpUnit;
                }
                robotImage.setLayoutParams(lp);
                // For example, p.y 2000 with a viewportHeight of 1788 scrolls to 2000 - 894 =
                // 1106, and p.y 500 gives a negative value that is clamped to 0.
                int scrollOffset = p.y - viewportHeight / 2;
                scrollOffset = scrollOffset < 0 ? 0: scrollOffset;
                scrollView.scrollTo(0, scrollOffset);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.iv_robot:
                if(!robotAnimating && robotTargetView != null)
                    robotTargetView.performClick();
                break;
            case R.id.iv_guide_chapter:
                // The click lands on the chapter image, and its parent carries the holder tag.
                ChapterViewHolder vh = ((ChapterViewHolder) ((View) view.getParent()).getTag());
                if(vh.chapterIndex > (lastUnlockedIndex + 1)) {
                    toast("还没闯到这里哦，先闯前面的关卡吧！");
                    break;
                }
                if(robotAnimating)
                    break;
                robotTipImage.setVisibility(View.GONE);
                moveRobotToChapter(view);
                break;
            case R.id.iv_treasure_box:
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.SUBMIT_OPEN_BOX, catalog.catalog_id), this);
                break;
            default:
        }
    }

    /**
     * Chooses the move from the index distance: one ahead walks forward along a built path, one
     * behind walks back, and any other distance, including the same chapter, jumps and plays at
     * once. Walks play their chapter later in onAnimationEnd. currentChapterIndex and
     * robotTargetView are updated only at the end, after the path has been chosen from the old
     * index.
     */
    private void moveRobotToChapter(View v) {
        // real position
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int[] rl = new int[2];
        robotImage.getLocationOnScreen(rl);
        int[] screenLocation = new int[2];
        robotScreen.getLocationOnScreen(screenLocation);
        // Target point in robotScreen coordinates, using the same centre-line rule as
        // alignRobotToView.
        Point position = new Point(location[0]-screenLocation[0], location[1] - screenLocation[1] + v.getHeight()/2 - robotImage.getHeight());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) robotImage.getLayoutParams();
        ChapterViewHolder vh = ((ChapterViewHolder) ((View) v.getParent()).getTag());
        // currentChapterView becomes the chapter being left, which the path updater checks for the
        // coin animation.
        if(currentChapterIndex >= 0 && currentChapterIndex < chapterViews.size())
            currentChapterView = chapterViews.get(currentChapterIndex);
        // If the tapped chapter is off screen, the view first scrolls to that y minus half the
        // viewport height, clamped at 0; the y uses the tapped view's position and the current
        // chapter view's height.
        if(!isViewVisible(v)) {
            Point currentChapter = new Point(location[0]-screenLocation[0], location[1] - screenLocation[1] + currentChapterView.getHeight()/2 - robotImage.getHeight());
            int alignOffset = currentChapter.y - viewportHeight / 2;
            alignOffset = alignOffset < 0 ? 0: alignOffset;
            scrollView.scrollTo(0, alignOffset);
        }
        if((currentChapterIndex + 1) == vh.chapterIndex) {
            // 前进一步
            movingBackward = false;
            // The arguments are the first arc's start and sweep, the straight-run length in
            // pixels, and the second arc's start and sweep; a negative length makes the robot face
            // left. Steps to chapter 1 and later alternate arc directions by the parity of the
            // target index.
            Path scrollPath = null;
            if(vh.chapterIndex == 0) {
                scrollPath = buildRobotPath(lp.leftMargin, lp.topMargin,
                        215, 55, CommonUtils.dpToPx(this, initialInset), 0, 0, position);
                pathUpdater.setPath(scrollPath);

                // Chapter 0 uses the short duration, and later forward steps set the long one
                // again because all moves share one animator.
                robotAnimator.setDuration(ANIMATION_SHORT_DURATION);
            } else if(vh.chapterIndex == 1) {
                scrollPath = buildRobotPath(lp.leftMargin, lp.topMargin,
                        0, 0, CommonUtils.dpToPx(this, firstArcRadius), 90, -173, position);
                pathUpdater.setPath(scrollPath);

                robotAnimator.setDuration(ANIMATION_LONG_DURATION);
            } else if(vh.chapterIndex % 2 == 1){
                scrollPath = buildRobotPath(lp.leftMargin, lp.topMargin,
                        263, 7, CommonUtils.dpToPx(this, middleArcRadius), 90, -160, position);
                pathUpdater.setPath(scrollPath);
                robotAnimator.setDuration(ANIMATION_LONG_DURATION);
            } else if(vh.chapterIndex % 2 == 0){
                scrollPath = buildRobotPath(lp.leftMargin, lp.topMargin,
                        282, -7, -CommonUtils.dpToPx(this, middleArcRadius), 90, 173, position);
                pathUpdater.setPath(scrollPath);
                robotAnimator.setDuration(ANIMATION_LONG_DURATION);
            }
            robotAnimator.start();

            // Raises the title 30px once; the tag marks it as already raised, and a jump or
            // restore sets the same tag.
            if(vh.titleText.getTag() == null) {
                TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -30);
                if(vh.chapterIndex == 0) {
                    animation.setDuration(ANIMATION_LONG_DURATION);
                } else {
                    animation.setDuration(ANIMATION_SHORT_DURATION);
                }
                animation.setFillAfter(true);
                vh.titleText.startAnimation(animation);
                vh.titleText.setTag(1);
            }
        } else if((currentChapterIndex - 1) == vh.chapterIndex) {
            // 后退一步
            movingBackward = true;
            if(vh.chapterIndex == 0) {
                Path path = buildRobotPath(lp.leftMargin, lp.topMargin,
                        -83, 173, -CommonUtils.dpToPx(this, firstArcRadius), 0, 0, position);
                pathUpdater.setPath(path);
                robotAnimator.start();
            } else if(vh.chapterIndex == resources.size() - 1) {
                if(vh.chapterIndex % 2 == 1){
                    Path path = buildRobotPath(lp.leftMargin, lp.topMargin,
                            0, 0, CommonUtils.dpToPx(this, endArcRadius), -90, 7, null);
                    pathUpdater.setPath(path);
                    robotAnimator.start();
                } else if(vh.chapterIndex % 2 == 0){
                    Path path = buildRobotPath(lp.leftMargin, lp.topMargin,
                            0, 0, -CommonUtils.dpToPx(this, endArcRadius), 270, -7, null);
                    pathUpdater.setPath(path);
                    robotAnimator.start();
                }
            } else if(vh.chapterIndex % 2 == 1){
                Path path = buildRobotPath(lp.leftMargin, lp.topMargin,
                        263, -173, CommonUtils.dpToPx(this, middleArcRadius), -90, 7, position);
                pathUpdater.setPath(path);
                robotAnimator.start();
            } else if(vh.chapterIndex % 2 == 0){
                Path path = buildRobotPath(lp.leftMargin, lp.topMargin,
                        -83, 173, -CommonUtils.dpToPx(this, middleArcRadius), 270, -7, position);
                pathUpdater.setPath(path);
                robotAnimator.start();
            }
            if(vh.titleText.getTag() == null) {
                TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -30);
                if(vh.chapterIndex == 0) {
                    animation.setDuration(ANIMATION_SHORT_DURATION);
                } else {
                    animation.setDuration(ANIMATION_LONG_DURATION);
                }
                animation.setFillAfter(true);
                vh.titleText.startAnimation(animation);
                vh.titleText.setTag(1);
            }
        } else {
            // jump directly
            if(null != currentChapterView) {
                CourseResourceEntity entity = ((ChapterViewHolder) currentChapterView.getTag()).getEntity();
                if(entity.get_gold > 0) {
                    ((ChapterViewHolder) currentChapterView.getTag()).bottomCoins.setVisibility(View.GONE);
                    ((ChapterViewHolder) currentChapterView.getTag()).topCoins.setVisibility(View.GONE);
                }
            }
            if(vh.titleText.getTag() == null) {
                vh.titleText.setTranslationY(-35f);
                vh.titleText.setTag(1);
            }
            lp.leftMargin = position.x;
            lp.topMargin = position.y;
            robotImage.setLayoutParams(lp);

            playChapter(vh.chapterIndex);
        }

        // The holder is read again from the tapped view, and the new index and target are taken
        // from it.
        vh = ((ChapterViewHolder) ((View) v.getParent()).getTag());
        currentChapterIndex = vh.chapterIndex;
        robotTargetView = vh.chapterImage;
    }

    /**
     * getLocalVisibleRect returns whether any part of the view is visible; it overwrites the rect
     * that getHitRect filled.
     */
    private boolean isViewVisible(View view) {
        Rect r = new Rect();
        scrollView.getHitRect(r);
        return view.getLocalVisibleRect(r);
    }

    /**
     * Walks from the current chapter to the treasure box, choosing the arc direction by the parity
     * of currentChapterIndex; the second arc has zero sweep and there is no finalPos, so the path
     * ends after the straight run. It then sets currentChapterIndex to the resource count, so
     * onAnimationEnd takes the box branch. currentChapterIndex must be a valid chapter index when
     * it is called, since it indexes chapterViews.
     */
    private void moveRobotToEnd() {
        movingBackward = false;
        currentChapterView = chapterViews.get(currentChapterIndex);
        int[] rl = new int[2];
        robotImage.getLocationOnScreen(rl);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) robotImage.getLayoutParams();
        if((currentChapterIndex) % 2 == 0){
            Path path = buildRobotPath(lp.leftMargin, lp.topMargin,
                    263, 7, CommonUtils.dpToPx(this, endArcRadius), 90, 0, null);
            pathUpdater.setPath(path);
            robotAnimator.start();
        } else if((currentChapterIndex) % 2 == 1){
            Path path = buildRobotPath(lp.leftMargin, lp.topMargin,
                    277, -7, -CommonUtils.dpToPx(this, endArcRadius), 90, 0, null);
            pathUpdater.setPath(path);
            robotAnimator.start();
        }
        currentChapterIndex = resources.size();
    }

    /**
     * Builds a walk starting at the robot's current margins: an optional first arc of radius
     * arcRadius, a horizontal run of pathLength pixels, an optional second arc, and a final line
     * to finalPos when one is given. Angles are in degrees, as Path.arcTo expects, with 0 along +x
     * and positive sweeps clockwise on screen. It also sets facingLeft from the sign of the run,
     * which onAnimationStart reads.
     */
    public Path buildRobotPath(int currentX, int currentY,
                               float arc1StartAngle, float arc1SweepAngle,
                               float pathLength, float arc2StartAngle, float arc2SweepAngle, Point finalPos) {
        facingLeft = pathLength < 0;

        Path path = new Path();
        path.moveTo(currentX, currentY);

        int x = currentX, y = currentY;
        if(arc1SweepAngle != 0) {
            // pointOnArc finds the arc's centre from the current point and the start angle; arcTo
            // then joins the current point to the arc start with a line if they differ.
            Point arcCenter = pointOnArc(currentX, currentY, arc1StartAngle* Math.PI/180);
            path.arcTo(new RectF(arcCenter.x-arcRadius, arcCenter.y-arcRadius,
                            arcCenter.x+ arcRadius, arcCenter.y+ arcRadius),
                    arc1StartAngle, arc1SweepAngle);
            // The run starts at the centre's x and one radius above the centre going forward, or
            // one radius below going back, which is the arc's top or bottom point.
            x = arcCenter.x;
            if(movingBackward) {
                y = arcCenter.y + arcRadius;
            } else {
                y = arcCenter.y - arcRadius;
            }
        }

        path.lineTo(x + pathLength , y);

        if(arc2SweepAngle != 0) {
            // The second arc's centre is found the same way, from the end of the run.
            Point arcCenter2 = pointOnArc((int)(x+pathLength), y, arc2StartAngle * Math.PI / 180);
            path.arcTo(new RectF(arcCenter2.x - arcRadius, arcCenter2.y - arcRadius,
                            arcCenter2.x + arcRadius, arcCenter2.y + arcRadius),
                    arc2StartAngle, arc2SweepAngle);

        }

        if (finalPos!=null)
            path.lineTo(finalPos.x, finalPos.y);
        return path;
    }

    /**
     * Returns the point at distance arcRadius from (currentX, currentY) in the direction opposite
     * the given angle in radians, which is the centre of a circle on which the given point lies at
     * that angle, with y pointing down. For example, pi/2 gives (x, y - arcRadius), a centre
     * straight above, since the point at 90 degrees is the circle's bottom. Angles outside (0,
     * 3pi/2], including 0 and negative values, use the last branch.
     */
    private Point pointOnArc(int currentX, int currentY, double angle) {
        Point p = new Point();
        if(0 < angle && angle <= Math.PI/2) {
            p.x = (int) (currentX - arcRadius * Math.cos(angle));
            p.y = (int) (currentY - arcRadius * Math.sin(angle));
        } else if(Math.PI/2 < angle && angle <= Math.PI) {
            p.x = (int) (currentX + arcRadius * Math.cos(Math.PI - angle));
            p.y = (int) (currentY - arcRadius * Math.sin(Math.PI - angle));
        } else if(Math.PI < angle && angle <= (3*Math.PI/2)) {
            p.x = (int) (currentX + arcRadius * Math.cos(angle - Math.PI));
            p.y = (int) (currentY + arcRadius * Math.sin(angle - Math.PI));
        } else {
            p.x = (int) (currentX - arcRadius * Math.cos((2*Math.PI) - angle));
            p.y = (int) (currentY + arcRadius * Math.sin((2*Math.PI) - angle));
        }
        return p;
    }

    /**
     * Hands the resource to CourseController; i must be a chapter index, not the end value.
     */
    public void playChapter(int i) {
        CourseResourceEntity resource = resources.get(i);
        resourcePlayer.beginOperator(resource);
    }

    @Override
    protected void onDestroy() {
        resourcePlayer.release();
        if(resources != null) {
            if(currentChapterIndex == resources.size()) {
                // 结束状态
                PreferenceUtils.putString(this, "key_"+catalog.catalog_id+"_"+ OwnApplicationLike.getUserId(), ",end");
            } else if(currentChapterIndex != -1){
                PreferenceUtils.putString(this, "key_"+catalog.catalog_id+"_"+OwnApplicationLike.getUserId(),
                        resources.get(currentChapterIndex).module_id + ",");
            } else {
                PreferenceUtils.putString(this, "key_"+catalog.catalog_id+"_"+OwnApplicationLike.getUserId(), "");
            }
        }
        if(robotAnimator != null && robotAnimator.isRunning()) {
            robotAnimator.removeAllListeners();
            robotAnimator.cancel();
            robotAnimator = null;
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSuccess(Request request, Response response) {
        if(response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.CONFIG_REQUEST:
                    SpokenConfigEntity spokenConfig = (SpokenConfigEntity) response.getData();
                    if(spokenConfig != null) {
                        String json = spokenConfig.value;
                        // The config value is a JSON array of background entries; the first entry
                        // whose series_type equals the catalog's course type is used, and the loop
                        // then stops.
                        TypeToken type = new TypeToken<List<CourseSeriesBgEntity>>(){};
                        List<CourseSeriesBgEntity> list = JsonHp.getGson().fromJson(json, type.getType());
                        if(list == null) break;
                        for (int i = 0; i < list.size(); i++) {
                            CourseSeriesBgEntity bg = list.get(i);
                            if(catalog.course_type == bg.series_type) {
                                List<String> bgs = bg.bg_img_urls;
                                if(bgs != null && !bgs.isEmpty()) {
                                    // A random URL is picked on each load. If its file is already
                                    // at the download path it is shown at once; otherwise a
                                    // one-item download starts, and onEventMainThread shows the
                                    // image on success.
                                    backgroundImageUrl = bgs.get(new Random().nextInt(bgs.size()));
                                    String path = DownloadManager.getFinalPath(1, 0, backgroundImageUrl);
                                    File file = new File(path);
                                    if(file.exists()) {
                                        backgroundImage.setImageURI(ImageLoader.getFileUri(path));
                                    } else {
                                        List<ResourceFileEn> fileEns = new ArrayList<ResourceFileEn>();
                                        ResourceFileEn item = new ResourceFileEn();
                                        item.url = backgroundImageUrl;
                                        item.size = 0;
                                        item.id = 0;
                                        item.type = 1;
                                        fileEns.add(item);
                                        DownloadManager.getInstance(catalog.course_type).startDownload(fileEns, this);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    break;
                case ApiRegistry.CATALOG_RESOURCES_BOX_REQUEST:
                    hideLoadingDialog();
                    CatalogResources cr = (CatalogResources) response.getData();
                    boxStatus = cr.box_status;
                    resources = cr.catalog_resource_list;
                    // An empty list closes the screen with a toast; otherwise each resource gets
                    // its index and the catalog's course type before the views are built.
                    if(resources == null || resources.size() == 0) {
                        toast("内容制作中，敬请期待");
                        finish();
                        break;
                    }
                    for (int i = 0; i < resources.size(); i++) {
                        resources.get(i).index = i;
                        resources.get(i).course_type = catalog.course_type;
                    }
                    buildChapterViews();
                    break;
                case ApiRegistry.SUBMIT_OPEN_BOX:
                    hideLoadingDialog();
                    TreasureBoxEntity boxEnt = (TreasureBoxEntity) response.getData();
                    // Status 0 means the box cannot open yet, so the first unfinished module's
                    // position and title are added for the dialog. Status 1 records the previous
                    // box state and, only if that was 0, shows the open box and refreshes user
                    // info. The dialog is shown in both cases.
                    if(boxEnt.box_status == 0) {
                        for (int i = 0; i < resources.size(); i++) {
                            if(boxEnt.unfinish_module == resources.get(i).module_id) {
                                boxEnt.unfinished_position = i;
                                break;
                            }
                        }
                        if(boxEnt.unfinished_position != -1) {
                            boxEnt.unfinished_title = resources.get(boxEnt.unfinished_position).title;
                        }
                    } else if (boxEnt.box_status == 1) {
                        boxEnt.before_status = boxStatus;
                        if(boxStatus == 0) {
                            ChapterViewHolder vh = (ChapterViewHolder) chapterViews.get(chapterViews.size() - 1).getTag();
                            vh.setTreasureBoxState(vh.STATE_OPEN);
                            boxStatus = 1;
                            UserSessionManager.refreshUserInfo();
                        }
                    }
                    StudyGuidePassIssueDialog.newInstance(boxEnt).setListener(this).showDialog(this);
                    break;
            }
        } else {
            switch (request.getType()) {
                case ApiRegistry.CONFIG_REQUEST:
                    break;
                // A failed list reply closes the screen and falls through to hide the loading
                // dialog and show the message.
                case ApiRegistry.CATALOG_RESOURCES_BOX_REQUEST:
                    finish();
                default:
                    hideLoadingDialog();
                    toast(response.getMessage());
                    break;
            }
        }
    }

    @Override
    public void onFailure(Request request, String error) {
        switch (request.getType()) {
            case ApiRegistry.CONFIG_REQUEST:
                break;
            case ApiRegistry.CATALOG_RESOURCES_BOX_REQUEST:
                finish();
                toast(error);
                hideLoadingDialog();
                break;
            default:
                hideLoadingDialog();
                toast(error);
                break;
        }
    }

    /**
     * EventBus calls this on the main thread for download state. On success it checks again for
     * the chosen background file and shows it; the check uses only backgroundImageUrl, whatever
     * file the event was about.
     */
    public void onEventMainThread(LoadStateEvent event) {
        if(event.state == LoadStateEvent.LoadState.SUCCESS) {
            String path = DownloadManager.getFinalPath(1, 0, backgroundImageUrl);
            File file = new File(path);
            if(file.exists()) {
                backgroundImage.setImageURI(ImageLoader.getFileUri(path));
            }
        } else if (event.state == LoadStateEvent.LoadState.FAILURE) {

        }
    }

    /**
     * Moves the robot along the current Path: each frame maps animator progress from 0 to 1 to a
     * distance along the measured length and sets the robot's margins to that point. Once per
     * path, past 25% progress, it also starts the coin animation of the chapter being left when
     * that chapter has get_gold > 0.
     */
    private class RobotPathUpdater implements ValueAnimator.AnimatorUpdateListener {

        private Path path;
        private float pathLength;
        private boolean coinsTriggered = false;
        private PathMeasure pathMeasure = new PathMeasure();

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            // 算出动画进度值的百分比
            float value = (Float) valueAnimator.getAnimatedValue();
            // 取得当前点坐标
            float distance = pathLength * value;
            float[] xy = new float[2];
            float[] tan = new float[2];
            pathMeasure.getPosTan(distance, xy, tan);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) robotImage.getLayoutParams();
            lp.leftMargin = (int) xy[0];
            lp.topMargin = (int) xy[1];
            robotImage.setLayoutParams(lp);
            if(currentChapterView != null) {
                ChapterViewHolder vh = (ChapterViewHolder) currentChapterView.getTag();
                if(((ChapterViewHolder) currentChapterView.getTag()).getEntity().get_gold > 0
                        && value > 0.25f && !coinsTriggered) {
                    coinsTriggered = true;
                    vh.playCoinAnimation();
                }
            }
        }

        public Path getPath() {
            return path;
        }

        /**
         * Must be called before each start: it measures the new path and resets coinsTriggered, so
         * the coin animation can fire again.
         */
        public void setPath(Path p) {
            this.path = p;
            pathMeasure.setPath(path, false);
            pathLength = pathMeasure.getLength();
            coinsTriggered = false;
        }
    }

    /**
     * Holds one chapter item's injected views and its index; the ten coin images are kept in order
     * in coinImages for counting and animation.
     */
    public class ChapterViewHolder {
        @ViewInject(R.id.iv_guide_start_point)
        ImageView startPointImage;
        @ViewInject(R.id.iv_guide_chapter)
        ImageView chapterImage;
        @ViewInject(R.id.iv_guide_chapter_lock)
        ImageView lockImage;
        @ViewInject(R.id.tv_chapter_title)
        com.pelbelor.fep.aphone.ui.normal.TextView titleText;
        @ViewInject(R.id.ll_top_coins)
        LinearLayout topCoins;
        @ViewInject(R.id.ll_bottom_coins)
        LinearLayout bottomCoins;
        @ViewInject(R.id.iv_coin0)
        ImageView coinImage0;
        @ViewInject(R.id.iv_coin1)
        ImageView coinImage1;
        @ViewInject(R.id.iv_coin2)
        ImageView coinImage2;
        @ViewInject(R.id.iv_coin3)
        ImageView coinImage3;
        @ViewInject(R.id.iv_coin4)
        ImageView coinImage4;
        @ViewInject(R.id.iv_coin5)
        ImageView coinImage5;
        @ViewInject(R.id.iv_coin6)
        ImageView coinImage6;
        @ViewInject(R.id.iv_coin7)
        ImageView coinImage7;
        @ViewInject(R.id.iv_coin8)
        ImageView coinImage8;
        @ViewInject(R.id.iv_coin9)
        ImageView coinImage9;
        @ViewInject(R.id.iv_guide_line1)
        FrameLayout lineLayout;
        @ViewInject(R.id.iv_treasure_box)
        ImageView treasureBoxImage;
        int chapterIndex;
        /**
         * Box states matching the box_status values used in this class: 0 shows the animation and
         * 1 shows the open box; 2 and -1 set the closed and flag images.
         */
        public final int STATE_FRAME_ANIM = 0;
        public final int STATE_OPEN = 1;
        public final int STATE_CLOSED = 2;
        public final int STATE_FLAG = -1;
        List<ImageView> coinImages = new ArrayList<>();

        ChapterViewHolder(View v, int chapterIndex) {
            ViewUtils.inject(this, v);
            coinImages.add(coinImage0);
            coinImages.add(coinImage1);
            coinImages.add(coinImage2);
            coinImages.add(coinImage3);
            coinImages.add(coinImage4);
            coinImages.add(coinImage5);
            coinImages.add(coinImage6);
            coinImages.add(coinImage7);
            coinImages.add(coinImage8);
            coinImages.add(coinImage9);
            this.chapterIndex = chapterIndex;
        }

        /**
         * Shows the first count coins, up to ten, hides the top row when there are fewer than
         * five, and hides the bottom row at zero. For example, count 3 shows coins 0 to 2 and
         * hides the top row. Coins are only made visible here, never hidden again.
         */
        void setCoinCount(int count) {
            for (int i = 0; i < Math.min(count, coinImages.size()); i++) {
                coinImages.get(i).setVisibility(View.VISIBLE);
            }
            if(count < 5) {
                topCoins.setVisibility(View.GONE);
            }
            if(count == 0) {
                bottomCoins.setVisibility(View.GONE);
            }
        }
        /**
         * For each coin whose parent is visible, schedules a 200ms drop-and-fade, staggered by (i
         * % 5) * 80ms so that coins i and i + 5 start together. After 1000ms, both coin rows are
         * hidden.
         */
        void playCoinAnimation() {
            for(int i = 0; i < 10; i++) {
                final ImageView coinImage = coinImages.get(i);
                final View viewGroup = (View) coinImage.getParent();
                if(viewGroup.getVisibility() == View.VISIBLE) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(coinImage.getVisibility() == View.VISIBLE) {
                                AnimationSet animationSet = createCoinAnimation();
                                coinImage.startAnimation(animationSet);
                            }
                        }
                    }, (i % 5) * 80);
                }
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomCoins.setVisibility(View.GONE);
                    topCoins.setVisibility(View.GONE);
                }
            }, 1000);
        }

        /**
         * Reads the live resources list, so it reflects replacements made by onNewIntent.
         */
        CourseResourceEntity getEntity() {
            return resources.get(chapterIndex);
        }

        @NonNull
        private AnimationSet createCoinAnimation() {
            AnimationSet animationSet = new AnimationSet(false);
            TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 1);
            translateAnimation.setInterpolator(new AnticipateInterpolator(8));
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setInterpolator(new AccelerateInterpolator(8));

            animationSet.addAnimation(translateAnimation);
            animationSet.addAnimation(alphaAnimation);
            animationSet.setFillAfter(true);
            animationSet.setDuration(200);
            return animationSet;
        }
        void setTreasureBoxState(int state) {
            switch (state) {
                case STATE_FRAME_ANIM:
                    treasureBoxImage.setImageResource(R.drawable.treasure_box_frame_anim);
                    break;
                case STATE_OPEN:
                    treasureBoxImage.setImageResource(R.drawable.treasure_box_open);
                    treasureBoxImage.setOnClickListener(StudyGuideActivity.this);
                    break;
                case STATE_CLOSED:
                    treasureBoxImage.setImageResource(R.drawable.icon_treasure_box_02);
                    break;
                case STATE_FLAG:
                    treasureBoxImage.setImageResource(R.drawable.guide_flag);
                    break;
            }
        }
        /**
         * Sets the frame-animation drawable, starts it when present, and makes the box clickable;
         * the cast requires that drawable to be an AnimationDrawable.
         */
        void showTreasureBoxFrames() {
            setTreasureBoxState(STATE_FRAME_ANIM);
            AnimationDrawable ad = (AnimationDrawable) treasureBoxImage.getDrawable();
            if(ad != null) {
                ad.start();
            }
            treasureBoxImage.setOnClickListener(StudyGuideActivity.this);
        }

        void showOpenTreasureBox() {
            AnimationDrawable ad = (AnimationDrawable) treasureBoxImage.getDrawable();
            if(ad != null) {
                ad.stop();
            }
            setTreasureBoxState(STATE_OPEN);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CourseResourceEntity resource = (CourseResourceEntity) intent.getSerializableExtra(EXTRA_RESOURCE);
        boolean replay = intent.getBooleanExtra(EXTRA_FLAG, false);
        if(null != resource) {
            replaceResource(resource);
            updateLastUnlocked();
            refreshChapterStates();
            if(replay) {
                playChapter(currentChapterIndex);
            } else {
                if(currentChapterIndex == resources.size()-1) {
                    moveRobotToEnd();
                    if(catalog.study_status < 2){
                        catalog.study_status = 2;
                        EventBus.getDefault().post(new PointEvent(catalog.catalog_id, 2));
                    }
                } else {
                    advancePending = true;
                    placeAtChapter = false;

                    catalog.study_status = 1;
                    EventBus.getDefault().post(new PointEvent(catalog.catalog_id, 1));

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clickNextChapter();
                        }
                    }, 300);
                }
                if(currentChapterIndex == 1 && catalog.study_status == 0) {
                    catalog.study_status = 1;
                    EventBus.getDefault().post(new PointEvent(catalog.catalog_id, 1));
                }
            }
        }
    }

    /**
     * Clicks the next chapter image, so the normal onClick checks and walk apply; past the last
     * chapter it does nothing.
     */
    private void clickNextChapter() {
        final int nextIndex = this.currentChapterIndex + 1;
        if(nextIndex < this.chapterViews.size()) {
            final View nextChapter = chapterViews.get(nextIndex);
            View target = nextChapter.findViewById(R.id.iv_guide_chapter);
            target.performClick();
        }
    }

    /**
     * Only the first resource with the same module_id is replaced; an unknown module leaves the
     * list unchanged.
     */
    private void replaceResource(CourseResourceEntity entity) {
        for (int i = 0; i < resources.size(); i++) {
            if(resources.get(i).module_id == entity.module_id) {
                resources.set(i, entity);
                break;
            }
        }
    }

    /**
     * Re-applies locks, bright lines and star images from the current data. Here the star shows
     * when get_gold >= gold, and other chapters go back to the plain chapter image.
     */
    public void refreshChapterStates() {
        for (int i = 0; i < chapterViews.size(); i++) {
            ChapterViewHolder vh = ((ChapterViewHolder) chapterViews.get(i).getTag());
            vh.lockImage.setVisibility(vh.chapterIndex <= (lastUnlockedIndex+1)? View.GONE: View.VISIBLE);
            applyChapterBackground(i, vh);
            CourseResourceEntity entity = resources.get(vh.chapterIndex);
            if (entity.get_gold >= entity.gold)
                vh.chapterImage.setImageResource(R.drawable.guide_chapter_star);
            else
                vh.chapterImage.setImageResource(R.drawable.guide_chapter);
        }
    }

    @Override
    public void onPassQuestion(int index) {
        final View nextChapter = chapterViews.get(index);
        if (nextChapter != null) {
            this.currentChapterIndex = index;
            ChapterViewHolder holder = ((ChapterViewHolder) nextChapter.getTag()); // iv_guide_chapter
            holder.chapterImage.performClick();
        }
    }

    @Override
    public void onAgain() {
        scrollView.smoothScrollTo(0, scrollView.getHeight());
        currentChapterIndex = -1;
        currentChapterView = robotTargetView = null;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) robotImage.getLayoutParams();
        lp.topMargin = CommonUtils.dpToPx(this, robotTopOffset);
        lp.leftMargin = (CommonUtils.getScreenWidth(this) - CommonUtils.dpToPx(this, 18 + 20) - CommonUtils.dpToPx(this, 141 + 143) - CommonUtils.dpToPx(this, 13)) / 2;
        robotImage.setLayoutParams(lp);
    }
}
