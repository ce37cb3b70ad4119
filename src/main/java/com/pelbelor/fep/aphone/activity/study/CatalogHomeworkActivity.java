/*
 * Shows a homework catalog as a vertical trail of level views stacked from the bottom up, with a
 * robot sprite that runs between levels and opens the chosen level's course resource.
 * initComponentValue sends a report request and a cached config request; the report response
 * stamps catalog fields onto each resource and calls buildChapterViews, which counts unlocked
 * levels, inflates one item per resource and places the robot. A chapter click goes through
 * onClick to moveRobotTo, which either builds an arc-and-line Path that robotAnimator plays
 * through PathAnimatorUpdater or jumps straight to the level; the animator's end listener then
 * plays the resource, shows a tip, or finishes after the final run. A scored CourseResourceEvent
 * updates scores and locks, then runs to the end or auto-clicks the next level, and currentIndex,
 * unlockedCount, directMove and isAnimating are the state all these steps share. onDestroy saves
 * the reached position in preferences under the catalog id.
 */
package com.pelbelor.fep.aphone.activity.study;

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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import de.greenrobot.event.EventBus;

import com.android.network.CacheConfig;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.dialog.StudyGuideDialog;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.entity.course.CourseSeriesBgEntity;
import com.pelbelor.fep.aphone.entity.spoken.SpokenConfigEntity;
import com.pelbelor.fep.aphone.event.CourseResourceEvent;
import com.pelbelor.fep.aphone.event.LoadStateEvent;
import com.pelbelor.fep.aphone.event.ReloadEvent;
import com.pelbelor.fep.aphone.event.SyncEvent;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.control.CourseResourceDispatcher;
import com.pelbelor.gjyy.aphone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.IdUtils;
import zhl.common.utils.JsonHp;
import zhl.common.utils.PreferenceUtils;

/**
 * Acts as the click listener for the back button, the robot and every chapter image, as
 * StudyGuideListener for onOptionSelected, and as RequestCallback for both network requests; the
 * onEventMainThread handlers receive EventBus events between onCreate and onDestroy.
 */
public class CatalogHomeworkActivity extends BaseActivity implements StudyGuideDialog.StudyGuideListener, RequestCallback {
    public static final String KEY_RESOURCE = "RESOURCE";
    public static final String KEY_FLAG = "FLAG";
    public static final int ANIM_SHORT_DURATION = 800;
    public static final int ANIM_LONG_DURATION = 1500;

    /**
     * Intent extra key written by start and read back in initComponentValue; the catalog travels
     * as a Serializable.
     */
    private static final String EXTRA_CATALOG = "KEY_CATALOG";

    /**
     * Holds the index of the next level to play, or resourceList.size() when every level is
     * scored; levels with index <= unlockedCount have their lock hidden and accept clicks, and
     * guide lines turn green only below it.
     */
    private int unlockedCount;  // 已解锁的关卡数

    private CourseCatalogEntity catalogEntity;
    @ViewInject(R.id.tv_back)
    TextView backView;
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.ll_guide)
    RelativeLayout guideLayout;
    @ViewInject(R.id.iv_robot)
    ImageView robotView;
    @ViewInject(R.id.iv_study_guide_tip)
    ImageView guideTipView;
    @ViewInject(R.id.fl_robot_screen)
    FrameLayout robotScreenLayout;
    @ViewInject(R.id.scroll_view)
    ScrollView scrollView;
    @ViewInject(R.id.sdv_bg)
    SimpleDraweeView backgroundView;
    /**
     * Created in initRobot and shared with robotAnimator; each move replaces its path before the
     * animator starts.
     */
    PathAnimatorUpdater pathUpdater;

    // 跑步动画
    private AnimationDrawable leftRunAnimation;
    /**
     * onAnimationStart picks one of these by facingLeft, and stopRunning stops both before showing
     * a sitting frame.
     */
    private AnimationDrawable rightRunAnimation;
    /**
     * Set by buildPath from the sign of the straight-line distance, so a negative distance means
     * the robot runs leftwards; read when a run starts and when it stops, so the run and sit
     * images match.
     */
    private boolean facingLeft;
    /**
     * Radius in pixels (44.5 dp) of every start and end arc in buildPath and getArcCenter.
     */
    private int arcRadius;
    /**
     * Used when scrolling: placeRobotAt and moveRobotTo scroll so the robot sits about half of
     * this height below the top edge.
     */
    private int screenHeight;
    /**
     * Read only by buildPath: after a start arc, the straight segment begins at the bottom of the
     * circle when true and at the top when false.
     */
    private boolean movingBackward;
    /**
     * Robot's starting top in dp, not pixels, kept so onOptionSelected can put the robot back at
     * the start.
     */
    private float robotInitialTop;

    /**
     * Background URL picked in onSuccess and looked up again when the download reports success.
     */
    private String backgroundImageUrl;

    /**
     * Runs from 0 to 1; pathUpdater turns its fraction into a path position. onDestroy sets it to
     * null only when it was running.
     */
    ValueAnimator robotAnimator;

    CourseResourceDispatcher resourcePlayer;

    /**
     * One inflated item per resource, in the same order as resourceList, so position i here and
     * resourceList index i describe the same level; index 0 is the bottom of the trail.
     */
    private ArrayList<View> chapterViews;
    private List<CourseResourceEntity> resourceList;
    /**
     * Chapter item the robot stands on; moveRobotTo reads its height when it has to scroll before
     * moving.
     */
    private View currentChapterView;
    /**
     * Chapter image the robot stands on; clicking the robot re-clicks it, which lands in the jump
     * branch of moveRobotTo and replays that level.
     */
    private View currentClickableView;
    private final float fixedOffset=145f;
    /**
     * Green guide-line backgrounds indexed by the lineType that updateGuideLine derives from a
     * level's position: first, odd middle, even middle, odd last, even last.
     */
    int[] guideLineDrawables = new int[]{R.drawable.guide_line1_green, R.drawable.guide_line2_green, R.drawable.guide_line3_green, R.drawable.guide_line4_green, R.drawable.guide_line5_green};

    /**
     * True means the end of a run opens the reached level; CourseResourceEvent sets it false, so
     * the automatic step to the next level only shows the tip above the robot, and onAnimationEnd
     * always resets it to true.
     */
    private boolean directMove=true;

    /**
     * Level the robot is on: -1 at the start, a resource index after a move, or
     * resourceList.size() once runToEnd has begun, which makes the animation end finish the
     * activity.
     */
    private int currentIndex=-1;

    /**
     * True between animation start and its end or cancel; while set, robot and chapter clicks
     * don't start a move, so two runs can't overlap.
     */
    private boolean isAnimating=false;

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK only when the context is not a BaseActivity, because Android
     * needs that flag to start an activity from a context outside an activity task.
     */
    public static void start(Context context, CourseCatalogEntity catalog) {
        Intent intent = new Intent(context, CatalogHomeworkActivity.class);
        intent.putExtra(EXTRA_CATALOG, catalog);
        if (context instanceof BaseActivity) {

        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Views must be injected before initComponentValue reads them; onDestroy undoes the EventBus
     * registration made here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_homework);
        ViewUtils.inject(this);
        EventBus.getDefault().register(this);
        initComponentValue();
        initComponentEvent();
    }

    /**
     * Chapter images get this same listener later, in buildChapterViews, once they exist.
     */
    @Override
    public void initComponentEvent() {
        backView.setOnClickListener(this);
        robotView.setOnClickListener(this);
    }

    /**
     * The ReloadEvent handler also reruns this after clearing the trail. A missing catalog or a
     * catalog_id of 0 shows an error toast and finishes before any request is sent; otherwise the
     * loading dialog stays up until the report request answers or fails.
     */
    @Override
    public void initComponentValue() {
        resourcePlayer = new CourseResourceDispatcher(this);

        leftRunAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.robot_left_run);
        rightRunAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.robot_right_run);
        arcRadius = CommonUtils.dpToPx(this, 44.5f);

        catalogEntity = (CourseCatalogEntity) getIntent().getSerializableExtra(EXTRA_CATALOG);
        if (catalogEntity == null || catalogEntity.catalog_id == 0) {
            toast("作业数据错误，请重试");
            finish();
            return;
        }

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/AndikaBasic.ttf");
        if (typeface != null) {
            titleView.setTypeface(typeface);
        }
        titleView.setText(catalogEntity.catalog_en_text);

        screenHeight = getResources().getDisplayMetrics().heightPixels;
        screenHeight -= CommonUtils.dpToPx(this, 44.0f);//去掉标题栏高度

        showLoadingDialog();
        // Its response fills resourceList and builds the trail; any failure of this request hides
        // the dialog and shows a toast.
        execute(RequestFactory.create(ApiRegistry.HOMEWORK_CATALOG_REPORT_REQUEST, catalogEntity.homework_id, catalogEntity.catalog_id, catalogEntity.homework_item_type), this);
        CacheConfig cacheConfig = new CacheConfig(CacheConfig.CachePolicy.DEFAULT, CacheConfig.CacheMode.CACHE, 3600);
        // Goes through CacheConfig with the value 3600; onSuccess and onFailure ignore failures of
        // this request, which leaves the default background.
        execute(RequestFactory.create(ApiRegistry.CONFIG_REQUEST, "course_background_img_url"), this, cacheConfig);
    }

    /**
     * Needs a non-empty resourceList. Picks a layout per position: item1 for the first level,
     * item2 and item3 alternating for odd and even middle levels, and item4 or item5 for the last
     * by its parity, with the treasure box swapped for a flag. Heights add up in dp, 113 for the
     * first and 89 for each other, so four levels give 113 + 3 × 89 = 380 dp for guideLayout and a
     * robot start of 380 − 63 = 317 dp.
     */
    private void buildChapterViews() {
        // Must run first, because the lock and guide-line state set below depend on unlockedCount.
        computeUnlockedCount();
        float totalHeight = 0.0f;
        chapterViews = new ArrayList<>();
        for (int i = 0; i < resourceList.size(); i++) {
            View view;
            if (i == 0) {
                view = getLayoutInflater().inflate(R.layout.study_guide_item1, guideLayout, false);
                totalHeight += 113.0f;
            } else if (i < resourceList.size() - 1) {
                view = i % 2 == 1 ? getLayoutInflater().inflate(R.layout.study_guide_item2, guideLayout, false)
                        : getLayoutInflater().inflate(R.layout.study_guide_item3, guideLayout, false);
                totalHeight += 89.0f;
            } else if ((resourceList.size() - 1) % 2 == 1) {
                view = getLayoutInflater().inflate(R.layout.study_guide_item4, guideLayout, false);
                view.findViewById(R.id.iv_treasure_box).setVisibility(View.GONE);
                view.findViewById(R.id.iv_flag).setVisibility(View.VISIBLE);
                totalHeight += 89.0f;
            } else {
                view = getLayoutInflater().inflate(R.layout.study_guide_item5, guideLayout, false);
                view.findViewById(R.id.iv_treasure_box).setVisibility(View.GONE);
                view.findViewById(R.id.iv_flag).setVisibility(View.VISIBLE);
                totalHeight += 89.0f;
            }
            ChapterHolder holder = new ChapterHolder(view, i);
            updateGuideLine(i, holder);
            holder.chapterView.setOnClickListener(this);
            CourseResourceEntity entity = resourceList.get(i);
            holder.chapterTitleView.setText(entity.title);
            view.setTag(holder);
            // A generated id lets the next item be laid out ABOVE this one.
            view.setId(IdUtils.generateViewId());
            RelativeLayout.LayoutParams layoutParams;
            // 每一关都排在上一关的上方，第一关贴底
            if (chapterViews.size() != 0) {
                layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // chapterViews holds exactly i items at this point, so i − 1 is the item added
                // just before.
                layoutParams.addRule(RelativeLayout.ABOVE, chapterViews.get(i - 1).getId());
            } else {
                layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            view.setLayoutParams(layoutParams);
            guideLayout.addView(view);
            chapterViews.add(view);
            // A score of -1 marks an unplayed level; any higher score shows a score label.
            if (entity.score > -1) {
                showScore(holder, entity);
            }
            // Example: with unlockedCount 2, levels 0 to 2 are open and level 3 stays locked.
            holder.lockView.setVisibility(i <= unlockedCount ? View.GONE : View.VISIBLE);
        }
        // Converted to pixels only here; robotTop below stays in dp because
        // createRobotLayoutParams converts it.
        guideLayout.getLayoutParams().height = CommonUtils.dpToPx(this, totalHeight);
        float robotTop = totalHeight - 63.0f;
        // Called after every item is in chapterViews, which createRobotLayoutParams reads.
        initRobot(robotTop);
        robotInitialTop = robotTop;
    }

    /**
     * When source is above 3, shows score divided by 100 followed by 分, and AbsoluteSizeSpan draws
     * only that suffix at 10 dp; other sources just read 已完成.
     */
    private void showScore(ChapterHolder holder, CourseResourceEntity entity) {
        holder.scoreView.setVisibility(View.VISIBLE);
        if (entity.source > 3) {
            String scoreText = String.valueOf(entity.score / 100) + "分";
            SpannableString string = new SpannableString(scoreText);
            string.setSpan(new AbsoluteSizeSpan(10, true), scoreText.lastIndexOf("分"), scoreText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.scoreView.setText(string);
        } else {
            holder.scoreView.setText("已完成");
        }
    }

    /**
     * lineType repeats buildChapterViews' layout choice, so the green drawable matches the item's
     * line shape. With four levels, index 0 gives 0, index 1 gives 1, index 2 gives 2, and the
     * last index 3 is odd and gives 3. Only levels below unlockedCount get a green line; the
     * others keep the background from their layout, and this method never resets a line it has
     * set.
     */
    private void updateGuideLine(int index, ChapterHolder holder) {
        int lineType = 1;
        if (index == 0) {
            lineType = 0;
        } else if (index < resourceList.size() - 1) {
            if (index % 2 != 1) {
                lineType = 2;
            }
        } else {
            lineType = (resourceList.size() - 1) % 2 == 1 ? 3 : 4;
        }
        if (index < unlockedCount) {
            holder.guideLineLayout.setBackgroundResource(guideLineDrawables[lineType]);
        }
    }

    // 根据各关得分计算已解锁的关卡数
    private void computeUnlockedCount() {
        // Stays 0 when the first level is unplayed. Otherwise the scan stops at the first unplayed
        // level that follows a played one; at the last index it gives size when that level is
        // played. Scores [90, 80, -1, -1] stop at i = 2 and give 2, while [90, 80, 70, 60] reach a
        // played last index and give 4. A one-level list keeps 0 because the loop never runs.
        unlockedCount = 0;
        if (resourceList.get(0).score != -1) {
            for (int i = 1; i < resourceList.size(); i++) {
                if (i == resourceList.size() - 1) {
                    if (resourceList.get(i).score > -1) {
                        unlockedCount = i + 1;
                        return;
                    }
                    unlockedCount = i;
                    return;
                }
                if (resourceList.get(i).score == -1 && resourceList.get(i - 1).score > -1) {
                    unlockedCount = i;
                    return;
                }
            }
            return;
        }
    }

    /**
     * top is in dp. The 1500 ms set here is only the first duration; moveRobotTo resets it for
     * forward moves.
     */
    private void initRobot(float top) {
        robotView.setLayoutParams(createRobotLayoutParams(top));
        robotView.setVisibility(View.VISIBLE);
        robotAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        robotAnimator.setDuration(1500L);
        pathUpdater = new PathAnimatorUpdater();
        robotAnimator.addUpdateListener(pathUpdater);
        robotAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Set first so clicks during the run don't start another move. buildPath has
                // already set facingLeft, so the run frames match the direction.
                CatalogHomeworkActivity.this.isAnimating = true;
                AnimationDrawable drawable = CatalogHomeworkActivity.this.facingLeft ? CatalogHomeworkActivity.this.leftRunAnimation
                        : CatalogHomeworkActivity.this.rightRunAnimation;
                CatalogHomeworkActivity.this.robotView.setImageDrawable(CatalogHomeworkActivity.this.facingLeft
                        ? CatalogHomeworkActivity.this.leftRunAnimation : CatalogHomeworkActivity.this.rightRunAnimation);
                drawable.start();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                CatalogHomeworkActivity.this.isAnimating = false;
                stopRunning();
                // moveRobotTo stores the target index before the run ends, so this checks where
                // the robot arrived; runToEnd stores resourceList.size(), which leads to finish.
                if (CatalogHomeworkActivity.this.currentIndex < CatalogHomeworkActivity.this.resourceList.size()) {
                    if (CatalogHomeworkActivity.this.directMove) {
                        CatalogHomeworkActivity.this.playResource(CatalogHomeworkActivity.this.currentIndex);
                    } else {
                        // 显示在机器人上方的提示
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) CatalogHomeworkActivity.this.robotView.getLayoutParams();
                        FrameLayout.LayoutParams tipParams = (FrameLayout.LayoutParams) CatalogHomeworkActivity.this.guideTipView.getLayoutParams();
                        // Places the tip 28 dp above and 35 dp to the right of the robot's
                        // top-left corner.
                        tipParams.topMargin = layoutParams.topMargin
                                - CommonUtils.dpToPx(CatalogHomeworkActivity.this.getBaseContext(), 28.0f);
                        tipParams.leftMargin = layoutParams.leftMargin
                                + CommonUtils.dpToPx(CatalogHomeworkActivity.this.getBaseContext(), 35.0f);
                        CatalogHomeworkActivity.this.guideTipView.setLayoutParams(tipParams);
                        CatalogHomeworkActivity.this.guideTipView.setVisibility(View.VISIBLE);
                    }
                } else {
                    CatalogHomeworkActivity.this.finish();
                }
                // Reset so the next manual move opens its level again.
                CatalogHomeworkActivity.this.directMove = true;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // A cancelled run neither opens a level nor finishes; onDestroy removes the
                // listeners before cancelling, so this doesn't run during teardown.
                stopRunning();
                CatalogHomeworkActivity.this.isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {}

            // Stops both frame animations, since only facingLeft tells which one was running, and
            // shows the sitting frame for the last direction.
            public void stopRunning() {
                CatalogHomeworkActivity.this.leftRunAnimation.stop();
                CatalogHomeworkActivity.this.rightRunAnimation.stop();
                int resId = CatalogHomeworkActivity.this.facingLeft ? R.drawable.robot_left_sit_1 : R.drawable.robot_right_sit_1;
                CatalogHomeworkActivity.this.robotView.setImageResource(resId);
            }
        });
    }

    /**
     * Starts from a left margin that centres a 38 + 284 + 13 dp span: (screen width − 335 dp) / 2.
     * When every level is done, the robot goes to the last level; otherwise, if the next level's
     * module_id is above 0, it goes to the first level sharing that id; with neither, it stays at
     * the start and the view scrolls to it. In the placed cases the title is raised 35 px and
     * tagged so moveRobotTo won't animate it again, and placeRobotAt sets the real margins later.
     */
    private FrameLayout.LayoutParams createRobotLayoutParams(float top) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) robotView.getLayoutParams();
        layoutParams.topMargin = CommonUtils.dpToPx(this, top);
        layoutParams.leftMargin = (CommonUtils.getScreenWidth(this) - CommonUtils.dpToPx(this, 38.0f) - CommonUtils.dpToPx(this, 284.0f) - CommonUtils.dpToPx(this, 13.0f)) / 2;
        if (unlockedCount == resourceList.size()) {
            ChapterHolder holder = (ChapterHolder) chapterViews.get(chapterViews.size() - 1).getTag();
            holder.chapterTitleView.setTranslationY(-35.0f);
            holder.chapterTitleView.setTag(Integer.valueOf(1));
            currentClickableView = holder.chapterView;
            placeRobotAt(layoutParams, holder, holder.chapterView);
            // Marks the robot as standing on the last level, so the next completion runs to the
            // end.
            currentIndex = resourceList.size() - 1;
        } else {
            int moduleId = resourceList.get(unlockedCount).module_id;
            if (moduleId > 0) {
                int index = 0;
                while (true) {
                    // Linear search for the first level with this module_id. It always finds one,
                    // because the level at unlockedCount carries that id, so the result is at most
                    // unlockedCount.
                    if (index >= resourceList.size()) {
                        index = -1;
                        break;
                    }
                    if (resourceList.get(index).module_id == moduleId) {
                        break;
                    }
                    index++;
                }
                if (index != -1) {
                    currentChapterView = chapterViews.get(index);
                    ChapterHolder holder = (ChapterHolder) currentChapterView.getTag();
                    ImageView chapterImage = holder.chapterView;
                    holder.chapterTitleView.setTranslationY(-35.0f);
                    holder.chapterTitleView.setTag(Integer.valueOf(1));
                    currentClickableView = holder.chapterView;
                    placeRobotAt(layoutParams, holder, chapterImage);
                    currentIndex = index;
                }
                // Returns early and skips the scroll below, because placeRobotAt scrolls once the
                // layout is known.
                return layoutParams;
            }
            // Only while no level has been reached: after the next layout the scroll view scrolls
            // by the robot's top offset inside its parent, and the listener removes itself so this
            // happens once.
            if (currentIndex == -1) {
                scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        CatalogHomeworkActivity.this.scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        CatalogHomeworkActivity.this.scrollView.scrollTo(0, CatalogHomeworkActivity.this.robotView.getTop());
                    }
                });
            }
        }
        return layoutParams;
    }

    // 布局完成后把机器人放到指定关卡上，并滚动到屏幕中间
    private void placeRobotAt(FrameLayout.LayoutParams params, ChapterHolder holder, ImageView target) {
        // Screen positions are only valid after layout, so the work waits for the next global
        // layout and removes the listener first so it runs once. The target's screen location is
        // made relative to robotScreenLayout, and the robot is lifted by its own height so its
        // bottom meets the level image's vertical centre. For example, a point.y of 1500 px with
        // screenHeight 1800 scrolls to 600; a negative result is clamped to 0.
        target.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                target.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int[] targetLocation = new int[2];
                target.getLocationOnScreen(targetLocation);
                int[] screenLocation = new int[2];
                CatalogHomeworkActivity.this.robotScreenLayout.getLocationOnScreen(screenLocation);
                Point point = new Point(targetLocation[0] - screenLocation[0],
                        targetLocation[1] - screenLocation[1] + holder.chapterView.getHeight() / 2 - CatalogHomeworkActivity.this.robotView.getHeight());
                params.topMargin = point.y;
                params.leftMargin = point.x;
                CatalogHomeworkActivity.this.robotView.setLayoutParams(params);
                int scrollY = point.y - CatalogHomeworkActivity.this.screenHeight / 2;
                int clampedY = scrollY < 0 ? 0 : scrollY;
                CatalogHomeworkActivity.this.scrollView.scrollTo(0, clampedY);
            }
        });
    }

    /**
     * Chapter images find their holder through their parent item's tag, so iv_guide_chapter must
     * stay a direct child of the item root. A level above unlockedCount only gets a toast; an open
     * level, while nothing is animating, hides the tip and moves the robot. Clicking the robot
     * re-clicks currentClickableView.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.iv_robot:
                if (!isAnimating && currentClickableView != null) {
                    currentClickableView.performClick();
                }
                break;
            case R.id.iv_guide_chapter:
                if (((ChapterHolder) ((View) view.getParent()).getTag()).index > unlockedCount) {
                    toast("还没闯到这里哦，先闯前面的关卡吧！");
                    break;
                }
                if (!isAnimating) {
                    guideTipView.setVisibility(View.GONE);
                    moveRobotTo(view);
                }
                break;
            default:
                break;
        }
    }

    // 相邻关卡沿路径跑过去，否则直接跳到目标关卡
    private void moveRobotTo(View view) {
        // The target point follows placeRobotAt's rule: the robot's bottom at the image's vertical
        // centre, in robotScreenLayout coordinates. A move to currentIndex + 1 plays a forward
        // path and a move to currentIndex − 1 a backward one; any other target, including the
        // level the robot already stands on, is a jump that plays the resource at once.
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        int[] robotLocation = new int[2];
        robotView.getLocationOnScreen(robotLocation);
        int[] screenLocation = new int[2];
        robotScreenLayout.getLocationOnScreen(screenLocation);
        Point point = new Point(viewLocation[0] - screenLocation[0], viewLocation[1] - screenLocation[1] + view.getHeight() / 2 - robotView.getHeight());
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) robotView.getLayoutParams();
        ChapterHolder holder = (ChapterHolder) ((View) view.getParent()).getTag();
        if (currentIndex >= 0 && currentIndex < chapterViews.size()) {
            currentChapterView = chapterViews.get(currentIndex);
        }
        // Scrolls first when the target image is fully off screen; the centring uses the current
        // level's item height, not the target's.
        if (!isVisibleInScroll(view)) {
            int scrollY = new Point(viewLocation[0] - screenLocation[0], viewLocation[1] - screenLocation[1] + currentChapterView.getHeight() / 2 - robotView.getHeight()).y - screenHeight / 2;
            int clampedY = scrollY < 0 ? 0 : scrollY;
            scrollView.scrollTo(0, clampedY);
        }
        // Forward arcs, in degrees with y pointing down. From the start to index 0: a 55° arc from
        // 215°, then 40 dp right, in 800 ms. To index 1: a straight 153 dp right, then an arc from
        // 90° sweeping −173°. To other odd levels: an arc ending at the top (263° + 7° = 270°),
        // 162 dp right, then a −160° turn. To even levels: 162 dp left with a mirrored turn.
        if (currentIndex + 1 == holder.index) {
            movingBackward = false;
            if (holder.index == 0) {
                Path path = buildPath(layoutParams.leftMargin, layoutParams.topMargin, 215.0f, 55.0f, CommonUtils.dpToPx(this, 40.0f), 0.0f,
                        0.0f, point);
                pathUpdater.setPath(path);
                robotAnimator.setDuration(800L);
            } else if (holder.index == 1) {
                Path path = buildPath(layoutParams.leftMargin, layoutParams.topMargin, 0.0f, 0.0f, CommonUtils.dpToPx(this, 153.0f), 90.0f,
                        -173.0f, point);
                pathUpdater.setPath(path);
                robotAnimator.setDuration(1500L);
            } else if (holder.index % 2 == 1) {
                Path path = buildPath(layoutParams.leftMargin, layoutParams.topMargin, 263.0f, 7.0f, CommonUtils.dpToPx(this, 162.0f), 90.0f,
                        -160.0f, point);
                pathUpdater.setPath(path);
                robotAnimator.setDuration(1500L);
            } else if (holder.index % 2 == 0) {
                Path path = buildPath(layoutParams.leftMargin, layoutParams.topMargin, 282.0f, -7.0f, -CommonUtils.dpToPx(this, 162.0f),
                        90.0f, 173.0f, point);
                pathUpdater.setPath(path);
                robotAnimator.setDuration(1500L);
            }
            robotAnimator.start();
            // A null tag means the title hasn't been raised yet; it slides up 30 px and keeps that
            // offset through setFillAfter, and the tag stops it from rising twice.
            if (holder.chapterTitleView.getTag() == null) {
                TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -30.0f);
                if (holder.index == 0) {
                    animation.setDuration(1500L);
                } else {
                    animation.setDuration(800L);
                }
                animation.setFillAfter(true);
                holder.chapterTitleView.startAnimation(animation);
                holder.chapterTitleView.setTag(Integer.valueOf(1));
            }
        } else if (currentIndex - 1 == holder.index) {
            // Backward moves never set a duration, so they run for whatever the last forward move
            // or initRobot left. Their start arcs end at the circle's bottom, e.g. 263° − 173° =
            // 90°, which matches movingBackward in buildPath.
            movingBackward = true;
            if (holder.index == 0) {
                Path path = buildPath(layoutParams.leftMargin, layoutParams.topMargin, -83.0f, 173.0f, -CommonUtils.dpToPx(this, 153.0f),
                        0.0f, 0.0f, point);
                pathUpdater.setPath(path);
                robotAnimator.start();
            } else if (holder.index == resourceList.size() - 1) {
                if (holder.index % 2 == 1) {
                    Path path = buildPath(layoutParams.leftMargin, layoutParams.topMargin, 0.0f, 0.0f, CommonUtils.dpToPx(this, 145.0f),
                            -90.0f, 7.0f, null);
                    pathUpdater.setPath(path);
                    robotAnimator.start();
                } else if (holder.index % 2 == 0) {
                    Path path = buildPath(layoutParams.leftMargin, layoutParams.topMargin, 0.0f, 0.0f, -CommonUtils.dpToPx(this, 145.0f),
                            270.0f, -7.0f, null);
                    pathUpdater.setPath(path);
                    robotAnimator.start();
                }
            } else if (holder.index % 2 == 1) {
                Path path = buildPath(layoutParams.leftMargin, layoutParams.topMargin, 263.0f, -173.0f, CommonUtils.dpToPx(this, 162.0f),
                        -90.0f, 7.0f, point);
                pathUpdater.setPath(path);
                robotAnimator.start();
            } else if (holder.index % 2 == 0) {
                Path path = buildPath(layoutParams.leftMargin, layoutParams.topMargin, -83.0f, 173.0f, -CommonUtils.dpToPx(this, 162.0f),
                        270.0f, -7.0f, point);
                pathUpdater.setPath(path);
                robotAnimator.start();
            }
            if (holder.chapterTitleView.getTag() == null) {
                TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -30.0f);
                if (holder.index == 0) {
                    animation.setDuration(800L);
                } else {
                    animation.setDuration(1500L);
                }
                animation.setFillAfter(true);
                holder.chapterTitleView.startAnimation(animation);
                holder.chapterTitleView.setTag(Integer.valueOf(1));
            }
        } else {
            // Jump: the robot is placed without animation, the title is raised by the same 35 px
            // used at start-up, and the level opens right away.
            if (holder.chapterTitleView.getTag() == null) {
                holder.chapterTitleView.setTranslationY(-35.0f);
                holder.chapterTitleView.setTag(Integer.valueOf(1));
            }
            layoutParams.leftMargin = point.x;
            layoutParams.topMargin = point.y;
            robotView.setLayoutParams(layoutParams);
            playResource(holder.index);
        }
        // Stored before the run ends, so onAnimationEnd opens this index.
        ChapterHolder clickedHolder = (ChapterHolder) ((View) view.getParent()).getTag();
        currentIndex = clickedHolder.index;
        currentClickableView = clickedHolder.chapterView;
    }

    /**
     * getLocalVisibleRect overwrites the rectangle with the view's unclipped part and returns
     * false when none of the view is visible; the hit rect only serves as that buffer.
     */
    private boolean isVisibleInScroll(View view) {
        Rect rect = new Rect();
        scrollView.getHitRect(rect);
        return view.getLocalVisibleRect(rect);
    }

    // 最后一关完成后跑向终点
    private void runToEnd() {
        // Runs from the last level along an arc ending at the top of a circle, then 145 dp right
        // after an even level or left after an odd one, with no end arc and no target point.
        // Setting currentIndex to resourceList.size() makes onAnimationEnd finish the activity,
        // and onDestroy then saves the end marker.
        movingBackward = false;
        currentChapterView = chapterViews.get(currentIndex);
        int[] robotLocation = new int[2];
        robotView.getLocationOnScreen(robotLocation);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) robotView.getLayoutParams();
        if (currentIndex % 2 == 0) {
            Path path = buildPath(layoutParams.leftMargin, layoutParams.topMargin, 263.0f, 7.0f, CommonUtils.dpToPx(this, 145.0f), 90.0f,
                    0.0f, null);
            pathUpdater.setPath(path);
            robotAnimator.start();
        } else if (currentIndex % 2 == 1) {
            Path path = buildPath(layoutParams.leftMargin, layoutParams.topMargin, 277.0f, -7.0f, -CommonUtils.dpToPx(this, 145.0f), 90.0f,
                    0.0f, null);
            pathUpdater.setPath(path);
            robotAnimator.start();
        }
        currentIndex = resourceList.size();
    }

    // 构造机器人移动路径：起始圆弧、水平直线、结束圆弧，最后连到目标点
    public Path buildPath(int startX, int startY, float startAngle, float startSweep, float distance, float endAngle, float endSweep, Point target) {
        // Angles are in degrees for Path.arcTo and are converted to radians for getArcCenter;
        // distance is in pixels. The start point is taken to lie on the circle at startAngle, and
        // each arcTo first draws a line from the current point to the arc's start. After the start
        // arc the line begins straight above or below the centre, and the end arc is anchored at
        // the line's far end; a non-null target adds a final line to that point.
        facingLeft = distance < 0.0f;
        Path path = new Path();
        path.moveTo(startX, startY);
        if (startSweep != 0.0f) {
            Point center = getArcCenter(startX, startY, startAngle * 3.141592653589793 / 180.0);
            path.arcTo(new RectF(center.x - arcRadius, center.y - arcRadius, center.x + arcRadius, center.y + arcRadius), startAngle, startSweep);
            startX = center.x;
            if (movingBackward) {
                startY = center.y + arcRadius;
            } else {
                startY = center.y - arcRadius;
            }
        }
        path.lineTo(startX + distance, startY);
        if (endSweep != 0.0f) {
            Point center = getArcCenter((int) (startX + distance), startY, endAngle * 3.141592653589793 / 180.0);
            path.arcTo(new RectF(center.x - arcRadius, center.y - arcRadius, center.x + arcRadius, center.y + arcRadius), endAngle, endSweep);
        }
        if (target != null) {
            path.lineTo(target.x, target.y);
        }
        return path;
    }

    // 由圆弧上的点和角度（弧度）求圆心
    private Point getArcCenter(int x, int y, double radians) {
        // A point at angle θ on a circle of radius arcRadius is centre + r·(cos θ, sin θ) with y
        // pointing down, so the centre is the point minus that. Each branch writes the same
        // formula with a reference angle for its quadrant: at 263° the centre lands about 0.12 r
        // right of and 0.99 r below the point. Angles outside 0 to 3π/2, negative ones included,
        // go through the last branch, which still equals the general formula.
        Point point = new Point();
        if (0.0 < radians && radians <= 1.5707963267948966) {
            point.x = (int) (x - Math.cos(radians) * arcRadius);
            point.y = (int) (y - Math.sin(radians) * arcRadius);
        } else if (1.5707963267948966 < radians && radians <= 3.141592653589793) {
            point.x = (int) (x + Math.cos(3.141592653589793 - radians) * arcRadius);
            point.y = (int) (y - Math.sin(3.141592653589793 - radians) * arcRadius);
        } else if (3.141592653589793 < radians && radians <= 4.71238898038469) {
            point.x = (int) (x + Math.cos(radians - 3.141592653589793) * arcRadius);
            point.y = (int) (y + Math.sin(radians - 3.141592653589793) * arcRadius);
        } else {
            point.x = (int) (x - Math.cos(6.283185307179586 - radians) * arcRadius);
            point.y = (int) (y + Math.sin(6.283185307179586 - radians) * arcRadius);
        }
        return point;
    }

    /**
     * index must be a valid resourceList index; the trail changes again only when a
     * CourseResourceEvent arrives.
     */
    public void playResource(int index) {
        CourseResourceEntity entity = resourceList.get(index);
        resourcePlayer.startCourseResource(entity);
    }

    /**
     * Saves progress under key_ plus catalog_id: ,end after runToEnd, the current level's
     * module_id followed by a comma, or an empty string at the start; nothing is saved when the
     * report never loaded. A running animator loses its listeners before cancel, so its callbacks
     * can't open a level or finish during teardown.
     */
    @Override
    protected void onDestroy() {
        resourcePlayer.release();
        // 记录当前进度
        if (resourceList != null) {
            if (currentIndex == resourceList.size()) {
                PreferenceUtils.putString(this, "key_" + catalogEntity.catalog_id, ",end");
            } else if (currentIndex != -1) {
                PreferenceUtils.putString(this, "key_" + catalogEntity.catalog_id, resourceList.get(currentIndex).module_id + ",");
            } else {
                PreferenceUtils.putString(this, "key_" + catalogEntity.catalog_id, "");
            }
        }
        if (robotAnimator != null && robotAnimator.isRunning()) {
            robotAnimator.removeAllListeners();
            robotAnimator.cancel();
            robotAnimator = null;
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A level that reports a score above -1 is found by its index, which onSuccess stamped onto
     * each resource. After the score, label, list entry and locks are updated, the last level
     * triggers runToEnd; for any other level directMove is cleared and the next level is clicked
     * after 300 ms, so the robot runs there and only shows the tip. A SyncEvent is posted in both
     * cases.
     */
    public void onEventMainThread(CourseResourceEvent event) {
        if (event != null) {
            CourseResourceEntity resource = event.resource;
            if (resource != null && resource.score > -1) {
                resourceList.get(resource.index).score = resource.score;
                showScore((ChapterHolder) chapterViews.get(resource.index).getTag(), resource);
                replaceResource(resource);
                // Recomputed before the next level is clicked, so that level passes onClick's
                // unlock check.
                computeUnlockedCount();
                refreshChapterStates();
                if (currentIndex == resourceList.size() - 1) {
                    runToEnd();
                } else {
                    directMove = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CatalogHomeworkActivity.this.clickNextChapter();
                        }
                    }, 300L);
                }
                postSyncEvent();
            }
        }
    }

    /**
     * Clears the trail and reruns initComponentValue, which sends both requests again; the trail
     * is rebuilt when the report arrives, while currentIndex keeps its old value.
     */
    public void onEventMainThread(ReloadEvent event) {
        if (event != null) {
            guideLayout.removeAllViews();
            initComponentValue();
        }
    }

    private void postSyncEvent() {
        EventBus.getDefault().post(new SyncEvent());
    }

    /**
     * Goes through onClick, so the unlock check and the isAnimating guard apply; does nothing past
     * the last level.
     */
    private void clickNextChapter() {
        int next = currentIndex + 1;
        if (next < chapterViews.size()) {
            chapterViews.get(next).findViewById(R.id.iv_guide_chapter).performClick();
        }
    }

    /**
     * Replaces only the first entry with the same module_id by the event's entity.
     */
    private void replaceResource(CourseResourceEntity entity) {
        for (int i = 0; i < resourceList.size(); i++) {
            if (resourceList.get(i).module_id == entity.module_id) {
                resourceList.set(i, entity);
                break;
            }
        }
    }

    /**
     * Lock icons follow the new unlockedCount and newly passed lines turn green; every chapter
     * image is reset to the plain guide_chapter drawable.
     */
    public void refreshChapterStates() {
        for (int i = 0; i < chapterViews.size(); i++) {
            ChapterHolder holder = (ChapterHolder) chapterViews.get(i).getTag();
            holder.lockView.setVisibility(holder.index <= unlockedCount ? View.GONE : View.VISIBLE);
            updateGuideLine(i, holder);
            holder.chapterView.setImageResource(R.drawable.guide_chapter);
        }
    }

    /**
     * Only choice 1 acts: it sends the robot back to the start by scrolling to the bottom and
     * restoring robotInitialTop and the default left margin from createRobotLayoutParams. Clearing
     * currentIndex to -1 makes the next click on level 0 a forward run again.
     */
    @Override
    public void onOptionSelected(int choice) {
        // 回到起点
        if (choice == 1) {
            scrollView.smoothScrollTo(0, scrollView.getHeight());
            currentIndex = -1;
            currentClickableView = null;
            currentChapterView = null;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) robotView.getLayoutParams();
            layoutParams.topMargin = CommonUtils.dpToPx(this, robotInitialTop);
            layoutParams.leftMargin = (CommonUtils.getScreenWidth(this) - CommonUtils.dpToPx(this, 38.0f) - CommonUtils.dpToPx(this, 284.0f) - CommonUtils.dpToPx(this, 13.0f)) / 2;
            robotView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Branches on the request type. A failed config response is ignored; any other failed response
     * hides the loading dialog and shows the server message.
     */
    @Override
    public void onSuccess(Request request, Response response) {
        int i = 0;
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.CONFIG_REQUEST:
                    {
                        SpokenConfigEntity entity = (SpokenConfigEntity) response.getData();
                        if (entity != null) {
                            TypeToken<List<CourseSeriesBgEntity>> token = new TypeToken<List<CourseSeriesBgEntity>>() {};
                            // The config value is JSON for a list of background sets; the first
                            // set whose series_type equals the catalog's course_type is used.
                            List list = (List) JsonHp.getGson().fromJson(entity.value, token.getType());
                            if (list != null) {
                                for (int j = 0; j < list.size(); j++) {
                                    CourseSeriesBgEntity bgEntity = (CourseSeriesBgEntity) list.get(j);
                                    if (catalogEntity.course_type == bgEntity.series_type) {
                                        List<String> bg_img_urls = bgEntity.bg_img_urls;
                                        if (bg_img_urls != null && !bg_img_urls.isEmpty()) {
                                            // Picks one URL at random. A file already at the
                                            // download path is shown at once and the break leaves
                                            // the loop; otherwise a single download starts, and
                                            // LoadStateEvent shows the image on success.
                                            backgroundImageUrl = bg_img_urls.get(new Random().nextInt(bg_img_urls.size()));
                                            String localPath = DownloadManager.getFinalPath(1, 0L, backgroundImageUrl);
                                            if (new File(localPath).exists()) {
                                                backgroundView.setImageURI(ImageLoader.toUri(localPath));
                                                break;
                                            }
                                            // 本地没有背景图时先下载
                                            List<ResourceFileEn> files = new ArrayList<>();
                                            ResourceFileEn en = new ResourceFileEn();
                                            en.url = backgroundImageUrl;
                                            en.size = 0L;
                                            en.id = 0L;
                                            en.type = 1;
                                            files.add(en);
                                            DownloadManager.getInstance(catalogEntity.course_type).startDownload(files, this);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                case ApiRegistry.HOMEWORK_CATALOG_REPORT_REQUEST:
                    hideLoadingDialog();
                    resourceList = (List) response.getData();
                    if (resourceList != null && !resourceList.isEmpty()) {
                        // Each resource gets its position as index, plus the catalog's ids and
                        // types; CourseResourceEvent handling later uses index to find the chapter
                        // view.
                        for (; i < resourceList.size(); i++) {
                            resourceList.get(i).catalog_id = catalogEntity.catalog_id;
                            resourceList.get(i).index = i;
                            resourceList.get(i).homework_id = catalogEntity.homework_id;
                            resourceList.get(i).course_type = catalogEntity.course_type;
                            resourceList.get(i).homework_item_type = catalogEntity.homework_item_type;
                        }
                        buildChapterViews();
                        break;
                    }
                    // A null or empty list can't form a trail, so the activity closes.
                    toast("作业数据错误，请重试或联系客服");
                    finish();
                    break;
                default:
                    break;
            }
        } else {
            switch (request.getType()) {
                case ApiRegistry.CONFIG_REQUEST:
                    break;
                default:
                    hideLoadingDialog();
                    toast(response.getMessage());
                    break;
            }
        }
    }

    /**
     * Same split as a failed response: config errors are silent, while any other error hides the
     * dialog and shows the message.
     */
    @Override
    public void onFailure(Request request, String message) {
        switch (request.getType()) {
            case ApiRegistry.CONFIG_REQUEST:
                break;
            default:
                hideLoadingDialog();
                toast(message);
                break;
        }
    }

    /**
     * After a successful download, shows the background if the file now exists at the path derived
     * from backgroundImageUrl; a failure keeps the current background.
     */
    public void onEventMainThread(LoadStateEvent event) {
        if (event.state == LoadStateEvent.LoadState.SUCCESS) {
            String localPath = DownloadManager.getFinalPath(1, 0L, backgroundImageUrl);
            if (new File(localPath).exists()) {
                backgroundView.setImageURI(ImageLoader.toUri(localPath));
            }
        } else if (event.state == LoadStateEvent.LoadState.FAILURE) {}
    }

    /**
     * Views of one chapter item, stored as the item's tag; index is its position in both
     * resourceList and chapterViews.
     */
    public class ChapterHolder {
        @ViewInject(R.id.iv_guide_chapter)
        ImageView chapterView;
        @ViewInject(R.id.tv_chapter_score)
        TextView scoreView;
        @ViewInject(R.id.iv_guide_chapter_lock)
        ImageView lockView;
        @ViewInject(R.id.tv_chapter_title)
        TextView chapterTitleView;
        @ViewInject(R.id.iv_guide_line1)
        FrameLayout guideLineLayout;
        int index;

        ChapterHolder(View view, int index) {
            ViewUtils.inject(this, view);
            this.index = index;
        }
    }

    // 让机器人沿路径移动
    private class PathAnimatorUpdater implements ValueAnimator.AnimatorUpdateListener {
        /**
         * setPath must run before the animator starts; it caches the path length. Each frame
         * multiplies the fraction by that length and moves the robot's top-left corner to the
         * point that far along the path, so a fraction of 0.25 on a 600 px path puts it 150 px
         * along.
         */
        private Path path;
        private float length;
        private PathMeasure pathMeasure = new PathMeasure();

        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            float distance = (Float) animator.getAnimatedValue() * length;
            float[] pos = new float[2];
            float[] tan = new float[2];
            pathMeasure.getPosTan(distance, pos, tan);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) CatalogHomeworkActivity.this.robotView.getLayoutParams();
            layoutParams.leftMargin = (int) pos[0];
            layoutParams.topMargin = (int) pos[1];
            CatalogHomeworkActivity.this.robotView.setLayoutParams(layoutParams);
        }

        public Path getPath() {
            return path;
        }

        public void setPath(Path newPath) {
            path = newPath;
            pathMeasure.setPath(newPath, false);
            length = pathMeasure.getLength();
        }
    }
}
