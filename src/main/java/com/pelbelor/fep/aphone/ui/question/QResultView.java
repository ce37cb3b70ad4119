/*
 * Shows a draggable result panel after a question is answered. It switches between right and wrong
 * styling, and for a wrong answer it puts the question's user-answer view into a scroll area. It
 * also offers collect, uncollect and feedback actions. setData must run before any click or
 * request callback, because it supplies the QuestionView, activity and paper those paths read. The
 * panel slides sideways either by nineoldandroids animations or by drags that the close button and
 * scroll area forward into onTouch. After a move, updateLayoutParams writes the position into the
 * margin params, and collection results update the button and are broadcast on EventBus.
 */
package com.pelbelor.fep.aphone.ui.question;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.feedback.QuestionCollectionActivity;
import com.pelbelor.fep.aphone.activity.feedback.QuestionWrongActivity;
import com.pelbelor.fep.aphone.dialog.QuestionFeedbackDialog;
import com.pelbelor.fep.aphone.event.QuestionChangeEvent;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseActivity;

/**
 * <通过/未成功/标签/纠错一体化View>
 */
public class QResultView extends LinearLayout implements View.OnClickListener, View.OnTouchListener, zhl.common.request.RequestCallback
{
    /**
     * Filled by ViewUtils.inject in init. In layout-editor mode init returns before injection, so
     * every injected field stays null there.
     */
    @ViewInject(R.id.rl_main) private RelativeLayout mainLayout;
    @ViewInject(R.id.ib_close_result) private ImageButton closeButton;
    @ViewInject(R.id.tv_result_tip1) private TextView tipText;
    @ViewInject(R.id.scroll_view) private ScrollView scrollView;
    @ViewInject(R.id.btn_record) private Button recordButton;
    @ViewInject(R.id.btn_feedback) private Button feedbackButton;
    @ViewInject(R.id.tv_add_time) private TextView addTimeText;
    @ViewInject(R.id.tv_source_tag) private TextView sourceTagText;

    /**
     * Length in milliseconds of both slide animations.
     */
    private static final int ANIM_DURATION = 200;
    /**
     * Computed once when the class loads, so it keeps the screen height measured at that time.
     * adjustScrollHeight uses it as the cap for the answer scroll area.
     */
    private static final int halfScreenHeight = CommonUtils.getScreenHeight(OwnApplicationLike.getOauthApplicationContext()) / 2;
    /** 答题内容区域的最小高度 */
    private static final int minContentHeight = CommonUtils.dpToPx(OwnApplicationLike.getOauthApplicationContext(), 90.0F);

    /**
     * Set by setData and read for correctness, the user-answer view and the current answer when
     * collecting.
     */
    private QuestionView questionView;
    private View userAnswerView;
    private QInfoEntity questionInfo;
    private BaseActivity baseActivity;
    /**
     * Chooses red or green arrow drawables whenever the close button icon is swapped.
     */
    private boolean isWrong;
    /**
     * True after showResultPanel has slid the view left so only a close-button-wide strip stays
     * visible. False after hideResultPanel has returned it to left 0.
     */
    private boolean isExpanded = false;
    private PaperEntity paperEntity;
    /** 屏幕宽度 */
    private int screenWidth;
    /** 屏幕高度 */
    private int screenHeight;

    /** 上次触摸事件的坐标 */
    private int downRawY;
    /**
     * Last raw touch point, shared by the close-button listener and onTouch. onTouch overwrites it
     * on every move, so each move applies only the delta since the previous event.
     */
    private int downRawX;
    /**
     * 0 means no direction chosen yet, 1 horizontal, 2 vertical. It is reset on each press.
     */
    private int dragDirection;
    /**
     * Bounds computed in onTouch for the next call to layout.
     */
    private int tempLeft;
    private int tempRight;
    private int tempTop;
    private int tempBottom;

    public QResultView(Context context)
    {
        super(context);
        init(context);
    }

    public QResultView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    /**
     * The three-argument LinearLayout constructor needs API 11, hence the annotation.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public QResultView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        // Attaching to this view makes the inflated layout's children the panel's own children.
        LayoutInflater.from(context).inflate(R.layout.question_result_view, this, true);
        screenWidth = CommonUtils.getScreenWidth(context);
        screenHeight = CommonUtils.getScreenHeight(context);
        // Registered before the edit-mode check, so the whole panel reacts to drags.
        this.setOnTouchListener(this);

        if (isInEditMode())
        {
            return;
        }
        // Must run before bindClickListeners, which dereferences the injected buttons.
        ViewUtils.inject(this);
        bindClickListeners();
        initPlaceholder();
    }

    /**
     * 为视图添加点击事件
     */
    private void bindClickListeners()
    {
        closeButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);

        setCloseTouchListener();
    }

    private void initPlaceholder()
    {
    }

    /**
     * 设置收起按钮的拖动滑动事件
     */
    private void setCloseTouchListener()
    {
        // Tells a tap on the close button apart from a drag. Until the finger moves far enough,
        // events are only tracked. Once it counts as a drag, events are forwarded to onTouch,
        // which moves the whole panel. A release without a drag becomes performClick, which
        // toggles the panel through onClick. Returning true makes the button consume the full
        // gesture.
        closeButton.setOnTouchListener(new OnTouchListener()
        {
            // Per-gesture state of this listener, reset on every press.
            boolean isMoved = false;
            /** 按下时的Y坐标 */
            int startRawY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    isMoved = false;
                    // Seeds the outer fields so forwarded moves in onTouch measure from the press
                    // point. onTouch never sees this press itself, because the button consumes it.
                    downRawY = (int) event.getRawY();
                    downRawX = (int) event.getRawX();
                    dragDirection = 0;
                    startRawY = downRawY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isMoved)
                        QResultView.this.onTouch(QResultView.this, event);
                    else
                    {
                        // Only vertical movement is tested, so a purely horizontal swipe on the
                        // button ends as a tap. While downRawY still holds the press point, a
                        // shift of 11 px already passes the first test.
                        boolean isMovedFromLast = Math.abs((int) event.getRawY() - downRawY) > 10;
                        boolean isMovedFromStart = Math.abs((int) event.getRawY() - startRawY) > 20;
                        if (isMovedFromLast || isMovedFromStart)
                        {
                            isMoved = true;
                            // Dims the panel once the drag starts, as onTouch does on its own
                            // press.
                            setResultAlpha(0.3f);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Forwarded only during a drag, so onTouch can reset alpha and save the
                    // position.
                    if (isMoved)
                        QResultView.this.onTouch(QResultView.this, event);
                    break;
                case MotionEvent.ACTION_UP:
                    if (isMoved)
                        QResultView.this.onTouch(QResultView.this, event);
                    else
                        closeButton.performClick();
                    break;
                }
                return true;
            }
        });
    }

    /**
     * 展开结果面板
     */
    public void showResultPanel()
    {
        if (!isExpanded)
        {
            // For example, with mainLayout 600 px wide and the button 60 px, left becomes -540 and
            // right 60, leaving only the button's strip on screen.
            int originalLeft = -mainLayout.getWidth() + closeButton.getWidth();
            int originalRight = originalLeft + mainLayout.getWidth();
            // Animates this view's left and right from their current values, so its width stays
            // constant while it slides.
            com.nineoldandroids.animation.ObjectAnimator animSet = com.nineoldandroids.animation.ObjectAnimator.ofPropertyValuesHolder(this,
                    new com.nineoldandroids.animation.PropertyValuesHolder[] {com.nineoldandroids.animation.PropertyValuesHolder.ofInt("left", new int[] {originalLeft}), com.nineoldandroids.animation.PropertyValuesHolder.ofInt("right", new int[] {originalRight})});
            animSet.setDuration(ANIM_DURATION);
            animSet.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(com.nineoldandroids.animation.Animator animation)
                {
                    // onTouch ignores events while the close button is not clickable, so drags are
                    // blocked during the slide.
                    closeButton.setClickable(false);
                }

                @Override
                public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation)
                {
                }

                @Override
                public void onAnimationEnd(com.nineoldandroids.animation.Animator animation)
                {
                    closeButton.setClickable(true);
                    // The flag flips only when the animation ends. On cancel only clickability is
                    // restored and isExpanded keeps its old value.
                    isExpanded = true;
                    if (isWrong)
                        closeButton.setImageDrawable(getResources().getDrawable(R.drawable.question__arrow_red_right));
                    else
                        closeButton.setImageDrawable(getResources().getDrawable(R.drawable.question__arrow_green_right));
                    // Saves the final position into the layout params so a later layout pass does
                    // not snap the view back.
                    updateLayoutParams();
                    setResultAlpha(3.0f / 10f);
                }

                @Override
                public void onAnimationCancel(com.nineoldandroids.animation.Animator animation)
                {
                    closeButton.setClickable(true);
                }
            });
            animSet.start();
        }
    }

    /**
     * 收起结果面板
     */
    public void hideResultPanel()
    {
        if (isExpanded)
        {
            int mainWidth = mainLayout.getWidth();
            // Returns the view to left 0, with mainLayout's width as the right edge.
            com.nineoldandroids.animation.ObjectAnimator animSet = com.nineoldandroids.animation.ObjectAnimator.ofPropertyValuesHolder(this, new com.nineoldandroids.animation.PropertyValuesHolder[] {com.nineoldandroids.animation.PropertyValuesHolder.ofInt("left", new int[] {0}),
                    com.nineoldandroids.animation.PropertyValuesHolder.ofInt("right", new int[] {mainWidth})});
            animSet.setDuration(ANIM_DURATION);
            animSet.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(com.nineoldandroids.animation.Animator animation)
                {
                    closeButton.setClickable(false);
                }

                @Override
                public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation)
                {
                }

                @Override
                public void onAnimationEnd(com.nineoldandroids.animation.Animator animation)
                {
                    isExpanded = false;
                    closeButton.setClickable(true);
                    if (isWrong)
                        closeButton.setImageDrawable(getResources().getDrawable(R.drawable.question__arrow_red_left));
                    else
                        closeButton.setImageDrawable(
                                getResources().getDrawable(R.drawable.question__arrow_green_left));
                    updateLayoutParams();
                    // Full opacity, unlike the 0.3 used while isExpanded is true.
                    setResultAlpha(1.0f);
                }

                @Override
                public void onAnimationCancel(com.nineoldandroids.animation.Animator animation)
                {
                    closeButton.setClickable(true);
                }
            });
            animSet.start();
        }
    }

    /**
     * isWrong is set first so later animations pick red arrows. The arrow direction follows the
     * current isExpanded.
     */
    private void showWrongState()
    {
        isWrong = true;
        mainLayout.setBackgroundResource(R.drawable.question_result_wrong_bg);
        tipText.setText("回答错误");
        tipText.setTextColor(getResources().getColor(R.color.red_xx));
        if (isExpanded)
            closeButton.setImageDrawable(getResources().getDrawable(R.drawable.question__arrow_red_right));
        else
            closeButton.setImageDrawable(getResources().getDrawable(R.drawable.question__arrow_red_left));
        // Reads questionInfo, so this state change depends on setData having assigned it.
        refreshCollectionState();
    }

    private void showRightState()
    {
        isWrong = false;
        mainLayout.setBackgroundResource(R.drawable.question_result_right_bg);
        tipText.setText("回答正确");
        tipText.setTextColor(Color.parseColor("#77d300"));
        if (isExpanded)
            closeButton.setImageDrawable(getResources().getDrawable(R.drawable.question__arrow_green_right));
        else
            closeButton.setImageDrawable(getResources().getDrawable(R.drawable.question__arrow_green_left));
        refreshCollectionState();
    }

    /**
     * 刷新收藏按钮状态
     */
    private void refreshCollectionState()
    {
        // Only the value 1 shows the selected, already-collected state.
        recordButton.setSelected(questionInfo.if_collection == 1);
        recordButton.setText(questionInfo.if_collection == 1 ? "已收藏" : "收藏");
        // Add time and tag are shown only when the hosting activity is one of these two types.
        if (baseActivity instanceof QuestionCollectionActivity || baseActivity instanceof QuestionWrongActivity)
        {
            addTimeText.setVisibility(View.VISIBLE);
            sourceTagText.setVisibility(View.VISIBLE);
            addTimeText.setText(questionInfo.add_time);
            sourceTagText.setText(questionInfo.tag);
        }
        else
        {
            addTimeText.setVisibility(View.GONE);
            sourceTagText.setVisibility(View.GONE);
        }
    }

    /**
     * View.setAlpha exists from API 11. On older devices the call does nothing.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setResultAlpha(float alpha)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mainLayout.setAlpha(alpha);
    }

    /**
     * Waits for the first pre-draw, when userAnswerView has been measured, and then sizes the
     * scroll area. For example, with a half-screen of 960 px, a 1200 px answer is capped at 960
     * and scrolls. A 100 px answer keeps wrap_content, raised to at least the 90dp minimum.
     */
    private void adjustScrollHeight()
    {
        userAnswerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                // Removing the listener first makes the resize run once per call.
                QResultView.this.userAnswerView.getViewTreeObserver().removeOnPreDrawListener(this);

                int modifyHeight = userAnswerView.getMeasuredHeight();
                if (modifyHeight > halfScreenHeight)
                {
                    modifyHeight = halfScreenHeight;
                    scrollView.getLayoutParams().height = modifyHeight;
                    // A capped view keeps its own touch handling so the content can scroll.
                    scrollView.setOnTouchListener(null);
                }
                else
                {
                    // A short answer needs no scrolling, so drags on it are passed to onTouch to
                    // move the panel.
                    scrollView.setOnTouchListener(new OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            QResultView.this.onTouch(QResultView.this, event);
                            return true;
                        }
                    });
                    scrollView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                modifyHeight = Math.max(minContentHeight, modifyHeight);
                scrollView.removeView(userAnswerView);
                // The child is re-added with MATCH_PARENT width (-1) and the computed height.
                scrollView.addView(userAnswerView, new LinearLayout.LayoutParams(-1, modifyHeight));
                // Returning true lets the current frame draw with the new sizes.
                return true;
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // The close button toggles the panel, the record button toggles collection, and the
        // feedback button opens a dialog for this question's guid.
        switch (v.getId())
        {
        case R.id.ib_close_result:
            if (isExpanded)
                hideResultPanel();
            else
                showResultPanel();
            break;
        case R.id.btn_record:
            toggleCollection();
            break;
        case R.id.btn_feedback:
            QuestionFeedbackDialog.newInstance(questionInfo.question_guid).showDialog(baseActivity);
            break;
        }
    }

    private void toggleCollection()
    {
        // Value 0 means not collected. The answer entity is filled from questionView's current
        // state and sent with paperEntity. The result arrives in onSuccess or onFailure through
        // this view.
        if (questionInfo.if_collection == 0)
        {
            QUserAnswerEntity answerEntity = questionInfo.getUserAnswer();
            answerEntity.answer = questionView.getUserAnswerString();
            answerEntity.can_submit = questionView.canSubmit();
            answerEntity.degree = questionView.getDegree();
            answerEntity.if_right = questionView.isCorrect() ? 1 : 0;
            baseActivity
                    .executeLoadingCanStop(
                    zhl.common.request.RequestFactory.create(ApiRegistry.SUBMIT_COLLECTION_QUESTION_REQUEST,
                            answerEntity, paperEntity),
                    this);
        }
        // 取消收藏
        else
        {
            // Otherwise the user must confirm. Only the positive button sends the delete request,
            // passing 1 and the question guid.
            final ConfirmDialog dialog = new ConfirmDialog(baseActivity);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setMessage("确定要取消收藏吗？");
            dialog.setPositiveButton("确定", new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    baseActivity.executeLoadingCanStop(
                            zhl.common.request.RequestFactory.create(ApiRegistry.DELETE_FEEDBACK_QUESTION_REQUEST,
                                    1, questionInfo.question_guid),
                            QResultView.this);
                    // The dialog closes right after the request starts. Its outcome is handled by
                    // the request callbacks.
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton("取消", new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

    }

    /**
     * 更新布局参数
     */
    private void updateLayoutParams()
    {
        // Requires the parent to supply MarginLayoutParams, otherwise the cast throws. The params
        // are changed in place, with no layout request, so they apply at the next layout pass.
        MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
        params.width = screenWidth - params.rightMargin;
        // Negative while the panel is slid left.
        params.leftMargin = getLeft();
        int[] location = new int[2];
        getLocationOnScreen(location);
        // For example, with screenHeight 1920, an on-screen top of 1200 and a height of 400, the
        // bottom margin is 320.
        params.bottomMargin = screenHeight - location[1] - getHeight();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Events that arrive during a slide animation, when the close button is unclickable, are
        // ignored. All events are still reported as consumed.
        if (closeButton.isClickable())
        {
            switch (event.getAction())
            {
            case MotionEvent.ACTION_DOWN:
                downRawY = (int) event.getRawY();
                downRawX = (int) event.getRawX();
                dragDirection = 0;
                setResultAlpha(0.3f);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Restores the alpha that matches the current state.
                if (isExpanded)
                    setResultAlpha(0.3f);
                else
                    setResultAlpha(1.0f);
                // A horizontal drag released with left below 0 snaps to the other state. From left
                // 0 dragged to -100, showResultPanel finishes the slide. From the slid state
                // dragged back to -100, hideResultPanel returns to 0. Vertical drags do not
                // animate.
                if (dragDirection == 1 && v.getLeft() < 0)
                {
                    if (isExpanded)
                        hideResultPanel();
                    else
                        showResultPanel();
                }
                // Runs right away even when an animation started. The animation's end callback
                // saves the final position again.
                updateLayoutParams();
                break;
            case MotionEvent.ACTION_MOVE: {
                float tempX = event.getRawX() - downRawX;
                float tempY = event.getRawY() - downRawY;
                // The direction is fixed on the first move where both integer deltas are non-zero.
                // For example, dx 8 and dy 3 gives horizontal, and once chosen it holds for the
                // whole gesture.
                if (dragDirection == 0 && (int)tempX != 0 && (int)tempY != 0)
                {
                    if (Math.abs(tempX) >= Math.abs(tempY))
                        dragDirection = 1;
                    else dragDirection = 2;
                }
                // With no direction chosen yet, the view stays where it is.
                if (dragDirection == 0)
                {
                    tempLeft = v.getLeft();
                    tempRight = v.getRight();
                    tempTop = v.getTop();
                    tempBottom = v.getBottom();
                }
                else if (dragDirection == 1)
                {
                    tempTop = v.getTop();
                    tempBottom = v.getBottom();
                    tempLeft = v.getLeft() + (int) tempX;
                    tempRight = (int) tempX + v.getRight();
                    // Keeps left between minus (width minus button width) and 0. For example, a
                    // 600 px view with a 60 px button stays within -540 and 0.
                    if (tempLeft < -v.getWidth() + closeButton.getWidth())
                    {
                        tempLeft = -v.getWidth() + closeButton.getWidth();
                        tempRight = tempLeft + v.getWidth();
                    }
                    if (tempLeft > 0)
                    {
                        tempLeft = 0;
                        tempRight = v.getWidth();
                    }
                }
                else if (dragDirection == 2)
                {
                    tempLeft = v.getLeft();
                    tempRight = v.getRight();
                    tempTop = v.getTop() + (int) tempY;
                    tempBottom = v.getBottom() + (int) tempY;
                    // Keeps at least 200 px in view. With height 400 and screenHeight 1920, top is
                    // held between -200 and 1720.
                    if (tempTop < -v.getHeight() + 200)
                    {
                        tempTop = -v.getHeight() + 200;
                        tempBottom = tempTop + v.getHeight();
                    }
                    if (tempBottom > screenHeight + v.getHeight() - 200)
                    {
                        tempBottom = screenHeight + v.getHeight() - 200;
                        tempTop = tempBottom - v.getHeight();
                    }
                }
                // Moves the view directly. Releasing the finger copies the position into the
                // layout params.
                v.layout(tempLeft, tempTop, tempRight, tempBottom);
                // Keeping the latest point here makes the next delta incremental.
                downRawY = (int) event.getRawY();
                downRawX = (int) event.getRawX();
            }
            break;
            }
        }
        return true;
    }

    public QuestionView getQuestionView()
    {
        return questionView;
    }

    public void setData(QuestionView data, BaseActivity activity, PaperEntity paperEntity)
    {
        // questionView must already hold its question info, since refreshUserAnswerView and every
        // click path read it.
        questionView = data;
        questionInfo = questionView.getQuestionInfo();
        this.baseActivity = activity;
        this.paperEntity = paperEntity;
        refreshUserAnswerView();
    }

    private void refreshUserAnswerView()
    {
        // Detaches the previous answer view from whatever parent holds it before a new one is
        // shown.
        if (userAnswerView != null)
        {
            if (userAnswerView.getParent() != null)
            {
                ViewGroup pGroup = (ViewGroup) userAnswerView.getParent();
                pGroup.removeView(userAnswerView);
            }
            scrollView.removeView(userAnswerView);
        }
        // A correct answer shows no answer view, and the scroll area goes back to wrap_content.
        if (questionView.isCorrect())
        {
            showRightState();
            userAnswerView = null;
            scrollView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        else
        {
            showWrongState();
            userAnswerView = questionView.getUserAnswerView();
            // A View can have only one parent, so it is detached before addView, which would
            // otherwise throw.
            if (userAnswerView.getParent() != null)
            {
                ViewGroup pGroup = (ViewGroup) userAnswerView.getParent();
                pGroup.removeView(userAnswerView);
            }
            scrollView.addView(userAnswerView);
            // Final sizing waits for the view to be measured, as adjustScrollHeight requires.
            adjustScrollHeight();
        }
    }

    @Override
    public void onFailure(zhl.common.request.Request rech, String error)
    {
        // Hides the loading dialog and shows the error as a toast.
        baseActivity.hideLoadingDialog();
        baseActivity.toast(error);
    }

    @Override
    public void onSuccess(zhl.common.request.Request rech, zhl.common.request.Response rst)
    {
        // On success the local if_collection flag is updated and the button refreshed. An add or
        // delete change event is then posted so subscribers can react.
        if (rst.isSuccess())
        {
            switch (rech.getType())
            {
            case ApiRegistry.SUBMIT_COLLECTION_QUESTION_REQUEST:
                questionInfo.if_collection = 1;
                refreshCollectionState();
                de.greenrobot.event.EventBus.getDefault().post(new QuestionChangeEvent(QuestionChangeEvent.QuestionChangeType.Question_Add, questionInfo));
                break;
            case ApiRegistry.DELETE_FEEDBACK_QUESTION_REQUEST:
                questionInfo.if_collection = 0;
                refreshCollectionState();
                de.greenrobot.event.EventBus.getDefault().post(new QuestionChangeEvent(QuestionChangeEvent.QuestionChangeType.Question_Delete, questionInfo));
                break;
            }
        }
        else
        {
            baseActivity.toast(rst.getMessage());
            baseActivity.hideLoadingDialog();
        }
        // Reached on every path, so the loading dialog is hidden whatever the outcome.
        baseActivity.hideLoadingDialog();
    }
}
