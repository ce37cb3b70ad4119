/*
 * Shows one-time coaching overlays on top of a container the caller supplies. Each show method
 * inflates a full-screen overlay, places a hint image and a dismiss label with RelativeLayout
 * rules and margins, adds the overlay to the container and removes it when tapped. Most guides are
 * gated in two ways: a static boolean cache, filled by loadGuideFlags from GuideUtils, and a
 * per-guide display counter in AppPrefKeys that is raised before the overlay appears, so a guide
 * stops after a few showings even if the user never dismisses it. The recorder and dub guides are
 * gated instead by a boolean preference whose key the caller names, and a few overlays are not
 * gated at all. Dismissing a counted guide records it both in storage and in the static flag.
 */
package com.pelbelor.fep.aphone.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbelor.gjyy.aphone.R;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.GuideUtils;

/**
 * @Description 引导帮助类
 */
public class GuideHelper {

    /**
     * Process-wide cache of whether each guide is finished. Each flag is false until
     * loadGuideFlags runs or the matching overlay is dismissed in this process. The show methods
     * check the flag first and only read the stored counter when the flag is false.
     */
    public static boolean wordGuideShown;
    public static boolean bookChangeGuideShown;
    public static boolean bookTranslateGuideShown;
    public static boolean bookCycleGuideShown;
    public static boolean bookReciteGuideShown;
    public static boolean homeworkMicGuideShown;
    public static boolean speakGuideShown;
    public static boolean homeworkReciteGuideShown;
    public static boolean homeworkWordGuideShown;
    public static boolean readStartGuideShown;
    public static boolean reciteStartGuideShown;

    /**
     * Guide key names exposed for other callers; no method in this class reads any of these
     * constants.
     */
    public final static String COURSE_RECITE_GUIDE = "COURSE_RECITE_GUIDE";
    public final static String COURSE_EMIGRATE_GUIDE = "COURSE_EMIGRATE_GUIDE";
    public final static String HOMEWORK_READ_GUIDE = "HOMEWORK_READ_GUIDE";
    public final static String HOMEWORK_RECITE_GUIDE = "HOMEWORK_RECITE_GUIDE";
    public final static String READ_BOOK_GUIDE = "READ_BOOK_GUIDE";
    public final static String NEW_HOMEWORK_READ_GUIDE = "NEW_HOMEWORK_READ_GUIDE";
    public final static String NEW_HOMEWORK_RECITE_GUIDE = "NEW_HOMEWORK_RECITE_GUIDE";
    public final static String SPOKEN_PRACTICE_GUIDE = "SPOKEN_PRACTICE_GUIDE";
    public final static String SPOKEN_PK_GUIDE = "SPOKEN_PK_GUIDE";
    public final static String SPOKEN_EMIGRATE_GUIDE = "SPOKEN_EMIGRATE_GUIDE";
    public final static String SPOKEN_CHALLENGE_SELF_GUIDE = "SPOKEN_CHALLENGE_SELF_GUIDE";
    public final static String READ_LESSON_GUIDE = "READ_LESSON_GUIDE";
    public final static String Q_SPEAK_VIEW_GUIDE = "Q_SPEAK_VIEW_GUIDE";
    public final static String DUB_GUIDE = "DUB_GUIDE";

    /**
     * Rebuilds the cached flags from storage. A flag becomes true when GuideUtils reports the
     * guide as shown, or when its display counter is already above 2, meaning the guide has been
     * displayed three times. Call this before the show methods so that dismissals from earlier
     * sessions are honoured; showReadStartGuide and showReciteStartGuide call it themselves.
     */
    public static void loadGuideFlags(Context context) {
        // Example: a WordGuide_Count of 3 sets the flag even if the user never reached the last
        // step. A count of 2 leaves the result to GuideUtils alone.
        wordGuideShown = GuideUtils.isGuideShown(context, "WordGuide") || (AppPrefKeys.getInt(context, "WordGuide_Count", 0) > 2);

        bookChangeGuideShown = GuideUtils.isGuideShown(context, "BookChange") || (AppPrefKeys.getInt(context, "BookChange_Count", 0) > 2);

        bookTranslateGuideShown = GuideUtils.isGuideShown(context, "BookTranslate") || (AppPrefKeys.getInt(context, "BookTranslate_Count", 0) > 2);

        bookCycleGuideShown = GuideUtils.isGuideShown(context, "BookCycle") || (AppPrefKeys.getInt(context, "BookCycle_Count", 0) > 2);

        bookReciteGuideShown = GuideUtils.isGuideShown(context, "BookRecite") || (AppPrefKeys.getInt(context, "BookRecite_Count", 0) > 2);

        speakGuideShown = GuideUtils.isGuideShown(context, "SpeakGuide") || (AppPrefKeys.getInt(context, "SpeakGuide_Count", 0) > 2);

        homeworkReciteGuideShown = GuideUtils.isGuideShown(context, "HomeworkRecite")
                || (AppPrefKeys.getInt(context, "HomewrokRecite_Count", 0) > 2);

        homeworkWordGuideShown = GuideUtils.isGuideShown(context, "HomeworkWord")
                || (AppPrefKeys.getInt(context, "HomewrokWord_Count", 0) > 2);

        homeworkMicGuideShown = GuideUtils.isGuideShown(context, "HomeworkMic") || (AppPrefKeys.getInt(context, "HomeworkMic_Count", 0) > 2);

        readStartGuideShown = GuideUtils.isGuideShown(context, "ReadStart") || (AppPrefKeys.getInt(context, "LessonStart_Count", 0) > 2);
        reciteStartGuideShown = GuideUtils.isGuideShown(context, "ReciteStart") || (AppPrefKeys.getInt(context, "ReciteStart_Count", 0) > 2);
    }

    /**
     * Three-step walkthrough. Each tap on the next label swaps the hint image and its position,
     * and the third tap removes the overlay. The method returns without adding anything when the
     * flag is set or the counter exceeds 2.
     */
    public static void showWordGuide(final Context context, final ViewGroup container) {
        if (wordGuideShown || AppPrefKeys.getInt(context, "WordGuide_Count", 0) > 2) {
            return;
        }
        // The counter is raised before the overlay appears, so a display the user abandons still
        // counts. Calls that find 0, 1 and 2 show the guide and leave 1, 2 and 3 behind; the
        // fourth call returns at the check above.
        AppPrefKeys.putInt(context, "WordGuide_Count", AppPrefKeys.getInt(context, "WordGuide_Count", 0) + 1);

        final View guideView = createGuideView(context);
        final TextView nextView = (TextView) guideView.findViewById(R.id.tv_next);
        final ImageView guideImage = (ImageView) guideView.findViewById(R.id.iv_image_guide);
        guideImage.setImageResource(R.drawable.guide_word_exam);
        // The cast requires the image and label in the image_guide layout to be direct children of
        // a RelativeLayout, because the rules below are RelativeLayout rules. Every show method
        // that uses createGuideView relies on this.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();
        lp.rightMargin = DisplayUtils.dip2px(context, 11);
        lp.topMargin = DisplayUtils.dip2px(context, 15);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        guideImage.setLayoutParams(lp);
        lp = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
        lp.addRule(RelativeLayout.BELOW, R.id.iv_image_guide);
        lp.rightMargin = DisplayUtils.dip2px(context, 20);
        lp.topMargin = DisplayUtils.dip2px(context, 20);
        nextView.setLayoutParams(lp);
        // The tag carries the current step, 1 to 3, across clicks. The listener unboxes it as an
        // Integer, so it must always be set to an int value.
        nextView.setTag(1);

        // The overlay goes into the container before the listener is attached. Either order works,
        // because no click can arrive until the overlay is laid out on screen.
        container.addView(guideView);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // step is read only once per click. After the step-1 block sets the tag to 2, the
                // step == 2 block does not also run during the same click, so each tap advances
                // exactly one step.
                int step = (Integer) v.getTag();
                if (step == 1) {
                    // Step 2 keeps the right alignment from step 1 and only changes the image and
                    // its margins, moving it further down.
                    guideImage.setImageResource(R.drawable.guide_word_setting);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();
                    lp.rightMargin = DisplayUtils.dip2px(context, 20);
                    lp.topMargin = DisplayUtils.dip2px(context, 54);
                    guideImage.setLayoutParams(lp);
                    v.setTag(2);
                }
                if (step == 2) {
                    guideImage.setImageResource(R.drawable.guide_word_think);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();
                    lp.rightMargin = 0;
                    lp.topMargin = DisplayUtils.dip2px(context, 49);
                    // Passing 0 as the anchor clears the ALIGN_PARENT_RIGHT rule set in the first
                    // two steps so that CENTER_HORIZONTAL can take effect. If the rule stayed,
                    // RelativeLayout would keep the image right-aligned, because a set right edge
                    // takes precedence over centring.
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    guideImage.setLayoutParams(lp);
                    v.setTag(3);
                    ((TextView) v).setText("知道了");
                }
                // Only the final step stores completion, both through GuideUtils and in the static
                // flag. Later calls then return at the first check without touching the counter.
                if (step == 3) {
                    container.removeView(guideView);
                    GuideUtils.setGuideShown(context, "WordGuide");
                    wordGuideShown = true;
                }
            }
        });
    }

    /**
     * Builds the overlay shared by most guides from image_guide and gives it MATCH_PARENT
     * FrameLayout parameters so it covers the container. Callers then look up iv_image_guide and
     * tv_next inside it and set their own rules. The recorder, dub and start guides replace or
     * bypass the click listener set here.
     */
    private static View createGuideView(Context context) {
        View guideView = View.inflate(context, R.layout.image_guide, null);
        guideView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        guideView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // swallow clicks so they don't reach the views beneath the overlay
            }
        });
        return guideView;

    }


    /**
     * Single-step variant. The image sits at the bottom-left, the label sits above the image's
     * right edge, and one tap on the label dismisses the overlay and records the guide.
     */
    public static void showBookChangeGuide(final Context context, final ViewGroup container) {
        if (bookChangeGuideShown || AppPrefKeys.getInt(context, "BookChange_Count", 0) > 2) {
            return;
        }
        // Same counter rule as the word guide: the calls that find 0, 1 and 2 display the overlay,
        // and later calls return early unless the counter is reset.
        AppPrefKeys.putInt(context, "BookChange_Count", AppPrefKeys.getInt(context, "BookChange_Count", 0) + 1);

        final View guideView = createGuideView(context);
        final TextView nextView = (TextView) guideView.findViewById(R.id.tv_next);
        final ImageView guideImage = (ImageView) guideView.findViewById(R.id.iv_image_guide);
        guideImage.setImageResource(R.drawable.guide_book_change);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();
        lp.bottomMargin = DisplayUtils.dip2px(context, 33);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        guideImage.setLayoutParams(lp);

        nextView.setText("知道了");
        lp = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
        // ABOVE together with ALIGN_RIGHT anchors the label to the image's top-right corner, so
        // the label follows the image wherever its bottom margin puts it.
        lp.addRule(RelativeLayout.ABOVE, R.id.iv_image_guide);
        lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.iv_image_guide);
        lp.bottomMargin = DisplayUtils.dip2px(context, 20);
        nextView.setLayoutParams(lp);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(guideView);
                GuideUtils.setGuideShown(context, "BookChange");
                bookChangeGuideShown = true;
            }
        });

        container.addView(guideView);
    }

    /**
     * Counted single-step guide whose image offset depends on screen height. The dismiss label is
     * anchored below the image.
     */
    public static void showBookTranslateGuide(final Context context, final ViewGroup container) {
        if (bookTranslateGuideShown || AppPrefKeys.getInt(context, "BookTranslate_Count", 0) > 2) {
            return;
        }
        // Example: a getScreenHeight result of 480 counts as small and gives the image a top
        // margin of dip2px(context, 20); a result of 481 or more gives dip2px(context, 60).
        boolean isSmallScreen = DisplayUtils.getScreenHeight(context) <= 480;
        AppPrefKeys.putInt(context, "BookTranslate_Count",
                AppPrefKeys.getInt(context, "BookTranslate_Count", 0) + 1);

        final View guideView = createGuideView(context);
        final TextView nextView = (TextView) guideView.findViewById(R.id.tv_next);
        final ImageView guideImage = (ImageView) guideView.findViewById(R.id.iv_image_guide);
        guideImage.setImageResource(R.drawable.guide_book_translate);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();
        if (isSmallScreen) {
            lp.topMargin = DisplayUtils.dip2px(context, 20);
        } else {
            lp.topMargin = DisplayUtils.dip2px(context, 60);
        }
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        guideImage.setLayoutParams(lp);

        nextView.setText("知道了");
        lp = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
        lp.rightMargin = DisplayUtils.dip2px(context, 90);
        lp.topMargin = DisplayUtils.dip2px(context, 20);
        // Because the label is placed BELOW the image, the label also moves down when the larger
        // screen margin is chosen, without a second size check.
        lp.addRule(RelativeLayout.BELOW, R.id.iv_image_guide);
        nextView.setLayoutParams(lp);

        container.addView(guideView);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(guideView);
                GuideUtils.setGuideShown(context, "BookTranslate");
                bookTranslateGuideShown = true;
            }
        });
    }

    /**
     * Unlike the other counted guides, this check returns as soon as the counter is above 0. Only
     * the call that finds 0 shows the overlay, and every later call returns even if the overlay
     * was never dismissed.
     */
    public static void showBookCycleGuide(final Context context, final ViewGroup container) {
        if (bookCycleGuideShown || AppPrefKeys.getInt(context, "BookCycle_Count", 0) > 0) {
            return;
        }
        AppPrefKeys.putInt(context, "BookCycle_Count", AppPrefKeys.getInt(context, "BookCycle_Count", 0) + 1);

        // The screen height is checked once and used for both the image margin and the label
        // margin. Small screens get 86 and 170, others get 126 and 210, before dip2px. Both
        // margins shift by 40, so the label's top stays 84 below the image's top on either screen
        // size.
        boolean isSmallScreen = DisplayUtils.getScreenHeight(context) <= 480;

        final View guideView = createGuideView(context);
        final TextView nextView = (TextView) guideView.findViewById(R.id.tv_next);
        final ImageView guideImage = (ImageView) guideView.findViewById(R.id.iv_image_guide);
        guideImage.setImageResource(R.drawable.guide_word_cycle);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();

        if (isSmallScreen) {
            lp.topMargin = DisplayUtils.dip2px(context, 86);
        } else {
            lp.topMargin = DisplayUtils.dip2px(context, 126);
        }
        lp.rightMargin = 0;
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        guideImage.setLayoutParams(lp);

        nextView.setText("知道了");
        lp = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The label is not anchored to the image. Both views are aligned to the parent's top-right
        // corner and placed by margins alone, with the label pushed 375 in from the right edge.
        lp.rightMargin = DisplayUtils.dip2px(context, 375);

        if (isSmallScreen) {
            lp.topMargin = DisplayUtils.dip2px(context, 170);
        } else {
            lp.topMargin = DisplayUtils.dip2px(context, 210);
        }

        nextView.setLayoutParams(lp);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(guideView);
                GuideUtils.setGuideShown(context, "BookCycle");
                bookCycleGuideShown = true;
            }
        });

        container.addView(guideView);
    }

    /**
     * Shown on every call. There is no flag or counter check and dismissing it stores nothing, so
     * the caller alone decides when the overlay appears.
     */
    public static void showCourseReciteGuide(final Context context, final ViewGroup container) {
        final View guideView = createGuideView(context);
        final TextView nextView = (TextView) guideView.findViewById(R.id.tv_next);
        final ImageView guideImage = (ImageView) guideView.findViewById(R.id.iv_image_guide);
        guideImage.setImageResource(R.drawable.course_recite_book_guide);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();
        lp.bottomMargin = DisplayUtils.dip2px(context, 10);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        guideImage.setLayoutParams(lp);

        nextView.setText("知道了");
        lp = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.iv_image_guide);
        lp.addRule(RelativeLayout.ABOVE, R.id.iv_image_guide);
        lp.bottomMargin = DisplayUtils.dip2px(context, 20);
        nextView.setLayoutParams(lp);

        container.addView(guideView);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(guideView);
            }
        });

    }

    /**
     * Uses the same guide_book_exam image and bottom-centred placement as showBookReciteGuide, but
     * its own counter and GuideUtils key. The two guides are therefore tracked independently.
     */
    public static void showHomeworkMicGuide(final Context context, final ViewGroup container) {
        if (homeworkMicGuideShown || AppPrefKeys.getInt(context, "HomeworkMic_Count", 0) > 2) {
            return;
        }
        AppPrefKeys.putInt(context, "HomeworkMic_Count", AppPrefKeys.getInt(context, "HomeworkMic_Count", 0) + 1);

        final View guideView = createGuideView(context);
        final TextView nextView = (TextView) guideView.findViewById(R.id.tv_next);
        final ImageView guideImage = (ImageView) guideView.findViewById(R.id.iv_image_guide);
        guideImage.setImageResource(R.drawable.guide_book_exam);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();
        // The image is centred and lifted 42 above the bottom edge. The label is anchored above
        // the image's right edge, 20 higher.
        lp.bottomMargin = DisplayUtils.dip2px(context, 42);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        guideImage.setLayoutParams(lp);

        nextView.setText("知道了");
        lp = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.iv_image_guide);
        lp.addRule(RelativeLayout.ABOVE, R.id.iv_image_guide);
        lp.bottomMargin = DisplayUtils.dip2px(context, 20);
        nextView.setLayoutParams(lp);

        container.addView(guideView);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(guideView);
                GuideUtils.setGuideShown(context, "HomeworkMic");
                homeworkMicGuideShown = true;
            }
        });
    }

    /**
     * Counted single-step guide; its flag, counter key and GuideUtils key all use the BookRecite
     * name.
     */
    public static void showBookReciteGuide(final Context context, final ViewGroup container) {
        if (bookReciteGuideShown || AppPrefKeys.getInt(context, "BookRecite_Count", 0) > 2) {
            return;
        }
        AppPrefKeys.putInt(context, "BookRecite_Count", AppPrefKeys.getInt(context, "BookRecite_Count", 0) + 1);

        final View guideView = createGuideView(context);
        final TextView nextView = (TextView) guideView.findViewById(R.id.tv_next);
        final ImageView guideImage = (ImageView) guideView.findViewById(R.id.iv_image_guide);
        guideImage.setImageResource(R.drawable.guide_book_exam);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();
        lp.bottomMargin = DisplayUtils.dip2px(context, 42);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        guideImage.setLayoutParams(lp);

        nextView.setText("知道了");
        lp = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.iv_image_guide);
        lp.addRule(RelativeLayout.ABOVE, R.id.iv_image_guide);
        lp.bottomMargin = DisplayUtils.dip2px(context, 20);
        nextView.setLayoutParams(lp);

        container.addView(guideView);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(guideView);
                GuideUtils.setGuideShown(context, "BookRecite");
                bookReciteGuideShown = true;
            }
        });
    }

    /**
     * Counted single-step guide with the image centred 8 above the bottom edge and the label
     * anchored above the image's right edge.
     */
    public static void showSpeakGuide(final Context context, final ViewGroup container) {
        if (speakGuideShown || AppPrefKeys.getInt(context, "SpeakGuide_Count", 0) > 2) {
            return;
        }
        AppPrefKeys.putInt(context, "SpeakGuide_Count", AppPrefKeys.getInt(context, "SpeakGuide_Count", 0) + 1);

        final View guideView = createGuideView(context);
        final TextView nextView = (TextView) guideView.findViewById(R.id.tv_next);
        final ImageView guideImage = (ImageView) guideView.findViewById(R.id.iv_image_guide);
        guideImage.setImageResource(R.drawable.guide_speak_practice);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();
        lp.bottomMargin = DisplayUtils.dip2px(context, 8);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        guideImage.setLayoutParams(lp);

        nextView.setText("知道了");
        lp = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.iv_image_guide);
        lp.addRule(RelativeLayout.ABOVE, R.id.iv_image_guide);
        lp.bottomMargin = DisplayUtils.dip2px(context, 20);
        nextView.setLayoutParams(lp);

        container.addView(guideView);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(guideView);
                GuideUtils.setGuideShown(context, "SpeakGuide");
                speakGuideShown = true;
            }
        });
    }

    /**
     * Tip overlay inflated from image_guide_tips. The caller's layout parameters position its
     * first child, so the layout's root must be a ViewGroup for the cast to succeed. Nothing gates
     * this overlay and nothing is stored when it closes.
     */
    public static void showImageTipsGuide(final Context context, final ViewGroup container, RelativeLayout.LayoutParams layoutParams) {
        final View guideView = View.inflate(context, R.layout.image_guide_tips, null);
        ((ViewGroup) guideView).getChildAt(0).setLayoutParams(layoutParams);
        guideView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Any touch, including the first down event, removes the overlay. Returning false leaves
        // the event unconsumed by this listener.
        guideView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                container.removeView(guideView);
                return false;
            }
        });
        container.addView(guideView);
    }

    /**
     * Shows the ABC tip overlay on every call. A tap anywhere removes it, forwards the click to
     * the caller's listener, and then stores the app's version name under ABC_FIRST_GUIDE.
     * listener must be non-null; otherwise the click throws a NullPointerException after the
     * overlay is already gone and before anything is stored.
     */
    public static void showAbcGuideTips(final Context context, final ViewGroup container, RelativeLayout.LayoutParams layoutParams, final View.OnClickListener listener) {
        final View guideView = View.inflate(context, R.layout.image_abc_guide_tips, null);
        guideView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                container.removeView(guideView);
                listener.onClick(view);
                // The stored value is the version name from CommonUtils, not a boolean. Code
                // reading this key can therefore compare it against the running version.
                AppPrefKeys.putString(context, "ABC_FIRST_GUIDE", CommonUtils.getVersionName(context));
            }
        });
        container.addView(guideView);
    }

    /**
     * Counted single-step guide with the image at the top-right and the label below it, 100 in
     * from the right edge.
     */
    public static void showHomeworkReciteGuide(final Context context, final ViewGroup container) {
        if (homeworkReciteGuideShown || AppPrefKeys.getInt(context, "HomeWorkRecite_Count", 0) > 2) {
            return;
        }
        AppPrefKeys.putInt(context, "HomeWorkRecite_Count", AppPrefKeys.getInt(context, "HomeWorkRecite_Count", 0) + 1);

        final View guideView = createGuideView(context);
        final TextView nextView = (TextView) guideView.findViewById(R.id.tv_next);
        final ImageView guideImage = (ImageView) guideView.findViewById(R.id.iv_image_guide);
        guideImage.setImageResource(R.drawable.guide_homework_recite);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();
        lp.topMargin = DisplayUtils.dip2px(context, 20);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        guideImage.setLayoutParams(lp);

        nextView.setText("知道了");
        lp = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
        lp.rightMargin = DisplayUtils.dip2px(context, 100);
        lp.topMargin = DisplayUtils.dip2px(context, 20);
        lp.addRule(RelativeLayout.BELOW, R.id.iv_image_guide);
        nextView.setLayoutParams(lp);

        container.addView(guideView);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(guideView);
                GuideUtils.setGuideShown(context, "HomeworkRecite");
                homeworkReciteGuideShown = true;
            }
        });
    }

    /**
     * Uses the same image and label placement as the first step of the word guide, but shows a
     * single page that closes on one tap.
     */
    public static void showHomeworkWordGuide(final Context context, final ViewGroup container) {
        if (homeworkWordGuideShown || AppPrefKeys.getInt(context, "HomeworkWord_Count", 0) > 2) {
            return;
        }
        AppPrefKeys.putInt(context, "HomeworkWord_Count", AppPrefKeys.getInt(context, "HomeworkWord_Count", 0) + 1);

        final View guideView = createGuideView(context);
        final TextView nextView = (TextView) guideView.findViewById(R.id.tv_next);
        final ImageView guideImage = (ImageView) guideView.findViewById(R.id.iv_image_guide);
        guideImage.setImageResource(R.drawable.guide_homewrok_word);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();
        lp.rightMargin = DisplayUtils.dip2px(context, 11);
        lp.topMargin = DisplayUtils.dip2px(context, 15);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        guideImage.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
        lp.addRule(RelativeLayout.BELOW, R.id.iv_image_guide);
        lp.rightMargin = DisplayUtils.dip2px(context, 20);
        lp.topMargin = DisplayUtils.dip2px(context, 20);
        nextView.setLayoutParams(lp);

        nextView.setText("知道了");
        container.addView(guideView);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(guideView);
                GuideUtils.setGuideShown(context, "HomeworkWord");
                homeworkWordGuideShown = true;
            }
        });
    }

    /**
     * Reloads all cached flags before checking, so this method gives correct results even when
     * loadGuideFlags was never called. The next label is hidden and the hint image itself is the
     * dismiss target. Taps elsewhere on the overlay are absorbed by the listener from
     * createGuideView.
     */
    public static void showReadStartGuide(final Context context, final ViewGroup container, int paddingLeft) {
        loadGuideFlags(context);
        if (readStartGuideShown || (AppPrefKeys.getInt(context, "ReadStart_Count", 0) > 2)) {
            return;
        }

        AppPrefKeys.putInt(context, "ReadStart_Count", AppPrefKeys.getInt(context, "ReadStart_Count", 0) + 1);

        final View guideView = createGuideView(context);
        ((TextView) guideView.findViewById(R.id.tv_next)).setVisibility(View.GONE);
        final ImageView guideImage = (ImageView) guideView.findViewById(R.id.iv_image_guide);
        guideImage.setImageResource(R.drawable.img_read_guide);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();
        // Layout margins are in pixels, and paddingLeft is used without dip2px, so the caller must
        // supply a pixel value.
        lp.leftMargin = paddingLeft;
        guideImage.setLayoutParams(lp);

        container.addView(guideView);
        // The listener is attached to the image rather than the label because the label is hidden.
        guideImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                container.removeView(guideView);
                GuideUtils.setGuideShown(context, "ReadStart");
                readStartGuideShown = true;
            }
        });
    }


    /**
     * Same flow as showReadStartGuide with the recite image. It has its own ReciteStart counter
     * and GuideUtils key, so reading and reciting are tracked separately.
     */
    public static void showReciteStartGuide(final Context context, final ViewGroup container, int paddingLeft) {
        loadGuideFlags(context);
        if (reciteStartGuideShown || (AppPrefKeys.getInt(context, "ReciteStart_Count", 0) > 2)) {
            return;
        }

        AppPrefKeys.putInt(context, "ReciteStart_Count", AppPrefKeys.getInt(context, "ReciteStart_Count", 0) + 1);
        final View guideView = createGuideView(context);
        ((TextView) guideView.findViewById(R.id.tv_next)).setVisibility(View.GONE);
        final ImageView guideImage = (ImageView) guideView.findViewById(R.id.iv_image_guide);
        guideImage.setImageResource(R.drawable.img_recite_guide);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();
        lp.leftMargin = paddingLeft;
        guideImage.setLayoutParams(lp);

        container.addView(guideView);
        guideImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                container.removeView(guideView);
                GuideUtils.setGuideShown(context, "ReciteStart");
                reciteStartGuideShown = true;
            }
        });
    }


    /**
     * Gated only by the boolean preference whose key the caller passes. The overlay keeps
     * appearing until it is tapped, and then pref_key is set to true. There is no display counter,
     * so a guide that is never dismissed reappears on every call.
     */
    public static void showRecorderRecitBookGuide(final Context context, final ViewGroup container, final String pref_key) {
        if (AppPrefKeys.getBoolean(context, pref_key, false)) {
            return;
        }

        final View guideView = createGuideView(context);
        final TextView nextView = (TextView) guideView.findViewById(R.id.tv_next);
        final ImageView guideImage = (ImageView) guideView.findViewById(R.id.iv_image_guide);
        guideImage.setImageResource(R.drawable.recorder_guide_recite_book);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();
        // A fixed 360 by 228 box with FIT_CENTER scales the image to fit entirely inside the box
        // while keeping its aspect ratio.
        lp.width = DisplayUtils.dip2px(context, 360);
        lp.height = DisplayUtils.dip2px(context, 228);
        lp.bottomMargin = DisplayUtils.dip2px(context, 10);
        lp.rightMargin = DisplayUtils.dip2px(context, 2);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        guideImage.setLayoutParams(lp);
        guideImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        nextView.setText("知道了");
        lp = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.iv_image_guide);
        lp.addRule(RelativeLayout.ABOVE, R.id.iv_image_guide);
        lp.bottomMargin = DisplayUtils.dip2px(context, 20);
        lp.rightMargin = DisplayUtils.dip2px(context, 20);
        nextView.setLayoutParams(lp);

        container.addView(guideView);
        // This replaces the overlay's absorbing listener from createGuideView, so a tap on the
        // overlay closes it. The label gets no listener of its own here.
        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(guideView);
                AppPrefKeys.putBoolean(context, pref_key, true);
            }
        });
    }

    /**
     * Returns true when pref_key is already set and nothing is shown, and false when the overlay
     * has just been added. The caller can use the result to tell whether a guide is now on screen.
     */
    public static boolean showRecorderOrangeGuide(final Context context, final ViewGroup container, final String pref_key, int bottomMargin) {
        if (AppPrefKeys.getBoolean(context, pref_key, false)) {
            return true;
        }

        final View guideView = createGuideView(context);
        final TextView nextView = (TextView) guideView.findViewById(R.id.tv_next);
        final ImageView guideImage = (ImageView) guideView.findViewById(R.id.iv_image_guide);
        guideImage.setImageResource(R.drawable.recorder_guide_orange);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();
        lp.width = DisplayUtils.dip2px(context, 360);
        lp.height = DisplayUtils.dip2px(context, 228);
        // The caller's bottomMargin goes through dip2px like the fixed values, so it is given in
        // the same units as those literals.
        lp.bottomMargin = DisplayUtils.dip2px(context, bottomMargin);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        guideImage.setLayoutParams(lp);
        guideImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        nextView.setText("知道了");
        lp = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.iv_image_guide);
        lp.addRule(RelativeLayout.ABOVE, R.id.iv_image_guide);
        lp.bottomMargin = DisplayUtils.dip2px(context, 20);
        lp.rightMargin = DisplayUtils.dip2px(context, 20);
        nextView.setLayoutParams(lp);

        container.addView(guideView);
        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(guideView);
                AppPrefKeys.putBoolean(context, pref_key, true);
            }
        });
        return false;
    }

    /**
     * Same contract and return values as showRecorderOrangeGuide, with the white image. No fixed
     * width or height is set, so the image keeps the size defined in the layout.
     */
    public static boolean showRecorderWhiteGuide(final Context context, final ViewGroup container, final String pref_key, int bottomMargin) {
        if (AppPrefKeys.getBoolean(context, pref_key, false)) {
            return true;
        }

        final View guideView = createGuideView(context);
        final TextView nextView = (TextView) guideView.findViewById(R.id.tv_next);
        final ImageView guideImage = (ImageView) guideView.findViewById(R.id.iv_image_guide);
        guideImage.setImageResource(R.drawable.recorder_guide_white);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.bottomMargin = DisplayUtils.dip2px(context, bottomMargin);
        guideImage.setLayoutParams(lp);
        nextView.setText("知道了");
        lp = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.iv_image_guide);
        lp.addRule(RelativeLayout.ABOVE, R.id.iv_image_guide);
        lp.bottomMargin = DisplayUtils.dip2px(context, 20);
        lp.rightMargin = DisplayUtils.dip2px(context, 20);
        nextView.setLayoutParams(lp);

        container.addView(guideView);
        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(guideView);
                AppPrefKeys.putBoolean(context, pref_key, true);
            }
        });
        return false;
    }

    /**
     * Builds the same overlay as showRecorderWhiteGuide, with the same image, rules and margins,
     * and returns the same values. Only the preference key the caller passes tells the two apart.
     */
    public static boolean showRecorderWhiteTipGuide(final Context context, final ViewGroup container, final String pref_key, int bottomMargin) {
        if (AppPrefKeys.getBoolean(context, pref_key, false)) {
            return true;
        }

        final View guideView = createGuideView(context);
        final TextView nextView = (TextView) guideView.findViewById(R.id.tv_next);
        final ImageView guideImage = (ImageView) guideView.findViewById(R.id.iv_image_guide);
        guideImage.setImageResource(R.drawable.recorder_guide_white);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.bottomMargin = DisplayUtils.dip2px(context, bottomMargin);
        guideImage.setLayoutParams(lp);
        nextView.setText("知道了");
        lp = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.iv_image_guide);
        lp.addRule(RelativeLayout.ABOVE, R.id.iv_image_guide);
        lp.bottomMargin = DisplayUtils.dip2px(context, 20);
        lp.rightMargin = DisplayUtils.dip2px(context, 20);
        nextView.setLayoutParams(lp);
        container.addView(guideView);
        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(guideView);
                AppPrefKeys.putBoolean(context, pref_key, true);
            }
        });
        return false;
    }

    /**
     * Gated by a preference like the recorder guides, but returns nothing, so the caller cannot
     * tell whether the overlay was shown.
     */
    public static void showDubGuide(final Context context, final ViewGroup container, final String pref_key, int bottomMargin) {
        if (AppPrefKeys.getBoolean(context, pref_key, false)) {
            return;
        }

        final View guideView = createGuideView(context);
        final TextView nextView = (TextView) guideView.findViewById(R.id.tv_next);
        final ImageView guideImage = (ImageView) guideView.findViewById(R.id.iv_image_guide);
        guideImage.setImageResource(R.drawable.recorder_dub_guide);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideImage.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // bottomMargin is assigned as-is, unlike the recorder variants, which pass it through
        // dip2px. Callers must therefore supply a pixel value here.
        lp.bottomMargin = bottomMargin;
        guideImage.setLayoutParams(lp);

        nextView.setText("知道了");
        lp = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.iv_image_guide);
        lp.addRule(RelativeLayout.ABOVE, R.id.iv_image_guide);
        lp.bottomMargin = DisplayUtils.dip2px(context, 20);
        lp.rightMargin = DisplayUtils.dip2px(context, 20);
        nextView.setLayoutParams(lp);

        container.addView(guideView);
        // As with the recorder guides, a tap on the overlay closes it and sets pref_key, so every
        // later call returns at the first check.
        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(guideView);
                AppPrefKeys.putBoolean(context, pref_key, true);
            }
        });
    }
}
