/*
 * Builds a word-ordering question. The trunk (an image, plain or HTML text, and optional audio)
 * sits above a flow of DraggableButton items, one per arrow. Tapping an item appends its invisible
 * twin Button to mirrorLayout and moves the item onto that twin. The order of twins in
 * mirrorLayout is the user's answer: getUserAnswerString turns it into a JSON id list, and
 * isCorrect compares that list with the arrow ids sorted ascending. bindQuestion must run first,
 * because it injects the views and then calls init and loadData; loadData draws the rule lines
 * only after the third global layout pass.
 */
package com.pelbelor.fep.aphone.ui.question;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.event.QuestionActionEvent;
import com.pelbelor.fep.aphone.entity.question.QArrowEntity;
import com.pelbelor.fep.aphone.entity.question.QDetailEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.ui.FlowLayout;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 连词成句
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class QuestionSortView extends QuestionView
{
    @ViewInject(R.id.scroll_view)
    private ScrollView scrollView;

    /**
     * Holds the invisible twin buttons in the order the user picked them; its child order is the
     * answer, and its child count decides whether the next button is enabled.
     */
    @ViewInject(R.id.fl_mirror)
    private FlowLayout mirrorLayout;

    /**
     * Holds each item's background view followed by the item itself, plus the rule lines that
     * setupLineView inserts later.
     */
    @ViewInject(R.id.fl_main)
    private FlowLayout mainLayout;

    /**
     * Its measured height is used as mirrorLayout's top margin and is subtracted from the item
     * area's height when counting rows.
     */
    @ViewInject(R.id.ll_trunk)
    private LinearLayout trunkLayout;

    @ViewInject(R.id.iv_trunk)
    private SimpleDraweeView trunkImage;

    @ViewInject(R.id.tv_trunk)
    private TextView trunkText;

    @ViewInject(R.id.btn_next)
    private Button nextButton;

    private QInfoEntity questionInfo = null;
    private QDetailEntity questionDetail = null;

    /**
     * Its questionSchema decides whether items can be moved by touch; Schema_Show_Result locks
     * them.
     */
    private QStateEntity stateEntity = null;
    /**
     * Pixel value of 7dp, set in loadData before the items are built; used as every item's four
     * margins and twice per row when measuring rows.
     */
    private int margin = 0;

    /**
     * Parallel to itemButtons: the item at index i and the twin at index i belong to the same
     * arrow, and the click handler maps between them by index.
     */
    private List<DraggableButton> itemViews = null;
    private List<Button> itemButtons = null;

    /**
     * Arrow ids in ascending order joined by commas, e.g. ids 3, 1, 2 give "1,2,3".
     */
    private String correctAnswer;
    /**
     * Copy of the arrows sorted by id; it gives both correctAnswer and the order of words in the
     * answer view.
     */
    private ArrayList<QArrowEntity> sortedArrows;
    /**
     * Built on the first getUserAnswerView call and reused afterwards; later calls only recolor
     * its texts.
     */
    private View answerView;

    private MediaPlayerController audioPlayer;
    /**
     * Non-null only when the trunk has an audio url; playAudio uses that as its signal that there
     * is something to play.
     */
    public AnimationDrawable audioAnimation;
    private PlaybackController.PlaybackListener audioListener;

    /**
     * Each constructor only inflates the layout into this view; the annotated fields stay unset
     * until bindQuestion injects them.
     */
    public QuestionSortView(Context context)
    {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.question_sort_view, this, true);
    }

    public QuestionSortView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.question_sort_view, this, true);
    }

    public QuestionSortView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.question_sort_view, this, true);
    }

    public static QuestionSortView create(Context context)
    {
        QuestionSortView questionView = new QuestionSortView(context);

        return questionView;
    }

    /**
     * Injection must come before init and loadData, because both read the injected views.
     * getQuestionDetail must return a detail with a trunk, which setupTrunk dereferences.
     */
    @Override
    public void bindQuestion(QInfoEntity questionInfo, QStateEntity stateEntity)
    {
        ViewUtils.inject(this);

        this.questionInfo = questionInfo;
        this.questionDetail = questionInfo.getQuestionDetail();
        this.stateEntity = stateEntity;

        this.init();

        this.loadData();
    }

    @Override
    public QInfoEntity getQuestionInfo()
    {
        return this.questionInfo;
    }

    @Override
    public void loadData()
    {
        final Context context = this.getContext();

        // Stays disabled until canSubmit or showUserAnswer enables it.
        nextButton.setEnabled(false);

        // Must be set before setupButtonView, which copies it into each item's margins.
        margin = CommonUtils.dpToPx(context, 7.0f);

        itemViews = new ArrayList<>();
        itemButtons = new ArrayList<>();

        setupTrunk();
        setupButtonView(context);
        sortArrows();

        // The listener counts global layout passes and acts on the third, when the items have
        // their final positions. It then removes itself, so setupLineView runs only once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            int count = 0;

            @Override
            public void onGlobalLayout()
            {
                ++count;
                if (count > 2)
                {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    setupLineView(context);
                }
            }
        });
    }

    @Override
    public void init()
    {
        // Delegates setup of the next button to the base class, passing the current state.
        super.setupButton(this.nextButton, this.stateEntity);
    }

    private void setupTrunk()
    {
        // img_url must be non-null here; an empty url hides the image view instead of loading it.
        if (questionDetail.trunk.img_url.isEmpty())
        {
            trunkImage.setVisibility(GONE);
        } else
        {
            ImageLoader.display(trunkImage, ImageLoader.toUri(questionDetail.trunk.img_url));
        }

        // Plain text goes straight into trunkText. HTML is rendered in a web view placed just
        // below trunkText, which becomes a play-audio label when there is audio and is hidden
        // otherwise.
        if (!questionDetail.trunk.isHtmlText())
        {
            trunkText.setText(questionDetail.trunk.content);
        } else
        {
            if (!questionDetail.trunk.audio_url.isEmpty())
            {
                trunkText.setText("播放音频");
                ((LinearLayout.LayoutParams) trunkText.getLayoutParams()).setMargins(0, 0, 0,
                        DisplayUtils.dip2px(getContext(), 8.0f));
            } else
            {
                trunkText.setVisibility(GONE);
            }

            LimitedHeightWebView webView = new LimitedHeightWebView(getContext());
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(DisplayUtils.dip2px(getContext(), 15.0f), 0, DisplayUtils.dip2px(getContext(), 15.0f),
                    DisplayUtils.dip2px(getContext(), 40.0f));
            webView.setLayoutParams(layoutParams);
            // The web view's height is capped at the screen height minus 200dp.
            webView.setMaxHeight(DisplayUtils.getScreenHeight(getContext())
                    - DisplayUtils.dip2px(getContext(), 200.0f));
            webView.loadData(questionDetail.trunk.content, "text/html;charset=UTF-8", null);
            webView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));

            // Inserted right after trunkText so the label, when shown, stays above the HTML
            // content.
            trunkLayout.addView(webView, trunkLayout.indexOfChild(trunkText) + 1);
        }

        // With no audio, the icon is cleared and audioAnimation is set to null, so a later
        // playAudio call does nothing.
        if (questionDetail.trunk.audio_url.isEmpty())
        {
            audioAnimation = null;
            trunkText.setCompoundDrawables(null, null, null, null);
        } else
        {
            // The selector's current drawable is cast to AnimationDrawable, which the audio
            // listener starts and stops.
            StateListDrawable drawable = (StateListDrawable) getResources().getDrawable(R.drawable.horn_medium_selector);
            audioAnimation = (AnimationDrawable) drawable.getCurrent();
            // setCompoundDrawables draws using the drawable's own bounds, so a 42dp square is set
            // first.
            drawable.setBounds(0, 0, CommonUtils.dpToPx(getContext(), 42.0f),
                    CommonUtils.dpToPx(getContext(), 42.0f));

            trunkText.setCompoundDrawables(drawable, null, null, null);
            // A tap on the trunk text reaches onClick, which calls playAudio.
            trunkText.setOnClickListener(this);

            drawable.setState(new int[]{android.R.attr.state_selected});
            drawable.setState(new int[]{});
        }
    }

    private void setupButtonView(Context context)
    {
        // With no arrows, both item lists stay empty.
        if (questionDetail.arrows == null || questionDetail.arrows.size() == 0)
        {
            return;
        }

        for (int i = 0; i < questionDetail.arrows.size(); ++i)
        {
            QArrowEntity filledArrow = questionDetail.arrows.get(i);

            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            params.setMargins(margin, margin, margin, margin);

            final DraggableButton draggableButton = new DraggableButton(context);
            draggableButton.setPadding(CommonUtils.dpToPx(context, 10), 0,CommonUtils.dpToPx(context, 10), 0);
            draggableButton.setBackgroundResource(R.drawable.question_sort_item_bg);
            draggableButton.setText(filledArrow.text);
            draggableButton.setOnClickListener(this.itemClickListener);
            // The arrow id is stored both as the view id and as an Integer tag;
            // getUserAnswerString only counts views where the two match.
            draggableButton.setId(filledArrow.id);
            draggableButton.setTag(Integer.valueOf(filledArrow.id));

            // The background view is added before its item, so a ViewGroup draws it underneath.
            mainLayout.addView(draggableButton.getBtnBackgroundView());
            mainLayout.addView(draggableButton, params);

            itemViews.add(draggableButton);

            // The twin gets the same text, id and tag but stays invisible. It is not attached
            // anywhere until its item is tapped, and then it only reserves space in mirrorLayout.
            final Button answerButton = new Button(context);
            draggableButton.setPadding(CommonUtils.dpToPx(context, 10), 0,CommonUtils.dpToPx(context, 10), 0);
            answerButton.setText(filledArrow.text);
            answerButton.setVisibility(View.INVISIBLE);
            answerButton.setId(filledArrow.id);
            answerButton.setTag(Integer.valueOf(filledArrow.id));

            itemButtons.add(answerButton);

            // In result mode the items cannot be dragged, though taps still reach the click
            // listener.
            if (this.stateEntity.questionSchema == QSchema.Schema_Show_Result)
            {
                draggableButton.setMovableByTouch(false);
            }
        }
    }

    /**
     * Expects itemViews to be non-empty and laid out. Row height is the item height plus two
     * margins, and the item area runs from the trunk's bottom to the last item's bottom plus one
     * margin. Example: item height 100, margin 20 gives row height 140; an area of 500 gives 3
     * full rows with a remainder of 80, which is over 70, so 4 rows.
     */
    private void setupLineView(Context context)
    {
        ViewGroup.MarginLayoutParams mirrorLayoutParams =
                (ViewGroup.MarginLayoutParams) mirrorLayout.getLayoutParams();
        mirrorLayoutParams.topMargin = trunkLayout.getMeasuredHeight();

        int totalHeight = itemViews.get(itemViews.size() - 1).getBottom() + margin
                - trunkLayout.getMeasuredHeight();
        int row;
        int mHeight = itemViews.get(0).getMeasuredHeight();
        row = totalHeight / (mHeight + margin * 2);
        // a remainder of more than half a row counts as one more row
        if (totalHeight % (mHeight + margin * 2) > (mHeight + margin * 2) / 2)
        {
            row += 1;
        }

        // Every line is 0.5dp tall, spans the full width and sits one row height below the view
        // before it; all lines share this one params object.
        ViewGroup.MarginLayoutParams parentParams =
                new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(context,
                        0.5f));
        parentParams.setMargins(0, mHeight + margin * 2, 0, 0);

        // Two more lines than rows are drawn. Each is inserted at child index 1, after the first
        // item's background view and before all items.
        for (int i = 0; i < row + 2; i++)
        {

            View view = new View(context);
            view.setBackgroundColor(getResources().getColor(R.color.question_gray_line));
            mainLayout.addView(view, 1, parentParams);
        }

        // Each item saves its original bounds after the next layout pass, once the newly added
        // lines have been laid out.
        for (final DraggableButton button : itemViews)
        {
            button.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    button.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    button.saveOriginalBounds();
                }
            });
        }
    }

    /**
     * Takes the player from MediaPlayerController.getInstance and attaches this view's listener.
     * Stop and complete both reset the horn animation to its first frame; pause leaves it
     * unchanged.
     */
    private void setupAudio()
    {
        audioPlayer = MediaPlayerController.getInstance();
        audioListener = new PlaybackController.PlaybackListener()
        {
            @Override
            public void onStop()
            {
                if (audioAnimation != null)
                {
                    audioAnimation.stop();
                    audioAnimation.selectDrawable(0);
                }
            }

            @Override
            public void onPause()
            {

            }

            @Override
            public void onStart()
            {
                if (audioAnimation != null)
                {
                    audioAnimation.start();
                }
            }

            @Override
            public void onComplete()
            {
                if (audioAnimation != null)
                {
                    audioAnimation.stop();
                    audioAnimation.selectDrawable(0);
                }
            }
        };

        audioPlayer.setListener(audioListener);
    }


    /**
     * Sorts a copy of the arrows by ascending id, so the correct order is the id order no matter
     * how the arrows are displayed. The comparator never returns 0.
     */
    private void sortArrows()
    {
        Comparator comparator = new Comparator()
        {
            @Override
            public int compare(Object a, Object b)
            {
                return compareArrows((QArrowEntity) a, (QArrowEntity) b);
            }

            public int compareArrows(QArrowEntity a, QArrowEntity b)
            {
                return a.id > b.id ? 1 : -1;
            }
        };

        sortedArrows = new ArrayList<QArrowEntity>(questionDetail.arrows);
        Collections.sort(sortedArrows, comparator);

        Integer[] correctAnswerArray = new Integer[sortedArrows.size()];
        for (int i = 0; i < sortedArrows.size(); i++)
        {
            correctAnswerArray[i] = sortedArrows.get(i).id;
        }

        correctAnswer = joinArray(correctAnswerArray);
    }

    /**
     * Joins the elements' toString values with commas and no spaces; a null or empty array gives
     * an empty string.
     */
    private String joinArray(Object[] array)
    {
        StringBuffer buf = new StringBuffer("");
        if (array != null && array.length > 0)
        {
            for (int i = 0, size = array.length; i < size; i++)
            {
                buf.append(array[i].toString());
                if (i != size - 1)
                    buf.append(",");
            }
        }
        return buf.toString();
    }

    /**
     * Produces the same comma format as joinArray, so isCorrect can compare its result with
     * correctAnswer as strings.
     */
    private String joinList(List<Integer> list)
    {
        StringBuffer buf = new StringBuffer("");
        if (list != null && list.size() > 0)
        {
            for (int i = 0, size = list.size(); i < size; i++)
            {
                buf.append(String.valueOf(list.get(i)));
                if (i != size - 1)
                    buf.append(",");
            }
        }
        return buf.toString();
    }


    /**
     * Shared by every item. It toggles the tapped item's twin in mirrorLayout: it adds the twin
     * when absent and removes it when present.
     */
    OnClickListener itemClickListener = new OnClickListener()
    {
        @Override
        public void onClick(final View draggableButton)
        {
            // Taps on an unclickable item are ignored. The item is made unclickable at once, so
            // repeated taps during the move do nothing until it is made clickable again.
            if (draggableButton.isClickable())
            {
                draggableButton.setClickable(false);

                // Finds the twin at the item's index in the parallel list.
                final Button answerButton = itemButtons.get(itemViews.indexOf(draggableButton));

                // The twin is absent: it is appended to mirrorLayout with the item's own layout
                // params, so it gets the same margins. After 100 ms, when mirrorLayout has had
                // time to place it, the item moves onto it.
                if (mirrorLayout.indexOfChild(answerButton) == -1)
                {
                    mirrorLayout.addView(answerButton, draggableButton.getLayoutParams());
                    mirrorLayout.invalidate();
                    postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ((DraggableButton) draggableButton).alignTo(answerButton);
                        }
                    }, 100);
                } else
                {
                    // The twin is present: removing it shifts every later twin back one slot. The
                    // delayed task returns the tapped item to its origin and realigns each item
                    // whose twin now sits at or after the removed index. Example: with twins for
                    // ids 4, 2, 5, removing 2 moves 5 into index 1, and its item follows.
                    final int index = mirrorLayout.indexOfChild(answerButton);
                    mirrorLayout.removeView(answerButton);

                    mirrorLayout.invalidate();
                    postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ((DraggableButton) draggableButton).animateToOrigin();

                            for (int i = index; i < mirrorLayout.getChildCount(); ++i)
                            {
                                View answerButton = mirrorLayout.getChildAt(i);
                                // Only Button children map back to items through itemButtons.
                                if (answerButton instanceof Button)
                                {
                                    DraggableButton draggableButton = itemViews.get(itemButtons.indexOf(answerButton));
                                    draggableButton.alignTo(answerButton);
                                }
                            }
                        }
                    }, 100);
                }
                // Runs at once, since mirrorLayout's child count already reflects the add or
                // remove.
                canSubmit();
            }
        }
    };

    /**
     * A blank answer gives an empty list. Otherwise the answer is parsed as a JSON integer array,
     * e.g. "[3,1]", and any parse exception also yields an empty list.
     */
    private List parseAnswerList(String answer)
    {
        List<Integer> list;

        try
        {
            if (CommonUtils.isBlank(answer))
            {
                list = new ArrayList<Integer>();
            } else
            {
                TypeToken<List<Integer>> token = new TypeToken<List<Integer>>()
                {
                };
                list = Response.getGson().fromJson(answer, token.getType());
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            list = new ArrayList<Integer>();
        }

        return list;
    }

    @Override
    public void onClick(View view)
    {
        // Items use itemClickListener, so only the next button and the trunk text come here.
        switch (view.getId())
        {
            case R.id.btn_next:
                // Posts a QUESTION_NEXT action on the default EventBus.
                de.greenrobot.event.EventBus.getDefault().post(new QuestionActionEvent(QuestionActionEvent.QuestionActionType.QUESTION_NEXT));
                break;
            case R.id.tv_trunk:
                this.playAudio();
                break;
        }
    }

    /**
     * Replays a saved answer. The answer may be a JSON string or a List, and each id's item is
     * clicked in saved order with the move animation off, so the twins land in that order.
     * Example: "[3,1]" clicks item 3, then item 1.
     */
    @Override
    public void showUserAnswer(QUserAnswerEntity userAnswerEntity)
    {
        if (userAnswerEntity != null && userAnswerEntity.answer != null)
        {
            List answerList = new ArrayList<String>();

            if (userAnswerEntity.answer instanceof String)
            {
                answerList = parseAnswerList(String.valueOf(userAnswerEntity.answer));
            } else if (userAnswerEntity.answer instanceof List)
            {
                answerList = (List) userAnswerEntity.answer;
            }

            for (int i = 0; i < answerList.size(); i++)
            {
                DraggableButton drag = findItemView(Integer.parseInt(answerList.get(i).toString()));
                drag.setNeedMoveAnima(false);
                drag.performClick();
            }
        }

        // Overrides the button state that canSubmit set during the replayed clicks with the saved
        // can_submit flag.
        if (userAnswerEntity != null)
            this.nextButton.setEnabled(userAnswerEntity.can_submit);

    }

    /**
     * Linear search of the items by view id; returns null when no item has that id.
     */
    private DraggableButton findItemView(int id)
    {
        DraggableButton draggableButton = null;
        for (DraggableButton button : itemViews)
        {
            if (button.getId() == id)
            {
                draggableButton = button;
                break;
            }
        }

        return draggableButton;
    }

    @Override
    public void clearState()
    {

    }

    @Override
    public int getDegree()
    {
        // Returns the question's degree_value.
        return this.questionInfo.degree_value;
    }

    /**
     * Returns true and enables the next button when at least one twin is in mirrorLayout;
     * otherwise disables the button and returns false.
     */
    @Override
    public boolean canSubmit()
    {
        boolean result = true;

        if (mirrorLayout.getChildCount() > 0)
        {
            nextButton.setEnabled(true);
        } else
        {
            nextButton.setEnabled(false);
            result = false;
        }

        return result;
    }

    /**
     * Turns the JSON id list back into a comma string and compares it with correctAnswer. An empty
     * or partial answer is never correct. Example: ids 1, 3, 2 give "1,3,2", which is not "1,2,3".
     */
    @Override
    public boolean isCorrect()
    {
        List<Integer> answerList;

        String answer = getUserAnswerString();

        TypeToken<List<Integer>> token = new TypeToken<List<Integer>>()
        {
        };
        answerList = Response.getGson().fromJson(answer, token.getType());

        return answerList.size() > 0 && joinList(answerList).equals(correctAnswer);
    }

    @Override
    public void playAudio()
    {
        // audioAnimation is non-null only when the trunk has audio, so a question without audio
        // plays nothing.
        if (audioAnimation != null)
        {
            // The listener is attached before every play, so callbacks from the shared player
            // drive this view's animation.
            setupAudio();
            audioPlayer.playStream(questionDetail.trunk.audio_url, null, 1000);
        }
    }

    /**
     * Walks mirrorLayout's children in order and keeps only Buttons whose non-zero id equals their
     * tag, which is how the twins were marked. Gives a JSON array such as "[2,1,3]", or "[]" when
     * nothing is placed.
     */
    @Override
    public String getUserAnswerString()
    {
        ArrayList<Integer> answerList = new ArrayList<Integer>();
        for (int i = 0; i < mirrorLayout.getChildCount(); i++)
        {
            View view = mirrorLayout.getChildAt(i);

            if (view instanceof Button
                    && view.getId() != 0
                    && view.getTag() != null
                    && view.getTag().equals(view.getId()))
            {
                answerList.add(view.getId());
            }
        }

        return Response.getGson().toJson(answerList);
    }

    @Override
    public View getUserAnswerView()
    {
        if (answerView == null)
        {
            List<TextView> textList;
            boolean containSpace = false;
            // If any arrow's trimmed text contains a space, each word goes on its own line in a
            // vertical LinearLayout. Otherwise the words flow inline, each with a trailing space.
            for (int i = 0; i < sortedArrows.size(); i++)
            {
                String[] str = sortedArrows.get(i).text.trim().split(" ");
                if (str.length > 1)
                {
                    containSpace = true;
                    break;
                }
            }
            ViewGroup viewGroup;
            if (containSpace)
            {
                viewGroup = new LinearLayout(getContext());
                ((LinearLayout) viewGroup).setOrientation(LinearLayout.VERTICAL);
            } else
                viewGroup = new FlowLayout(getContext());

            textList = new ArrayList<TextView>();
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = CommonUtils.dpToPx(getContext(), 8);

            TextView rightAnswerTextTitle = new TextView(getContext());
            rightAnswerTextTitle.setLayoutParams(params);
            rightAnswerTextTitle.setTextSize(15.5f);
            rightAnswerTextTitle.setTextColor(getResources().getColor(R.color.common_txt_black));
            rightAnswerTextTitle.setText("正确答案是：");
            viewGroup.addView(rightAnswerTextTitle);

            // The word views are added in sortedArrows order, so textList index i matches position
            // i of correctAnswer.
            for (int i = 0; i < sortedArrows.size(); i++)
            {
                TextView rightAnswerText = new TextView(getContext());
                rightAnswerText.setLayoutParams(params);
                rightAnswerText.setTextSize(15.0f);
                rightAnswerText.setTextColor(getResources().getColor(R.color.common_txt_black));
                rightAnswerText.setText(sortedArrows.get(i).text + (containSpace ? "" : " "));

                textList.add(rightAnswerText);
                viewGroup.addView(rightAnswerText);
            }

            TextView analysisTitleText = new TextView(getContext());
            analysisTitleText.setLayoutParams(params);
            analysisTitleText.setTextColor(getResources().getColor(R.color.common_txt_black));
            analysisTitleText.setText("解析:");
            analysisTitleText.setTextSize(18.0f);
            analysisTitleText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD)); // 设置为加粗
            viewGroup.addView(analysisTitleText);

            TextView analysisText = new TextView(getContext());
            analysisText.setText(questionInfo.analysis);
            analysisText.setLayoutParams(params);
            analysisText.setTextColor(getResources().getColor(R.color.common_txt_black));
            analysisText.setTextSize(15.0f);
            viewGroup.addView(analysisText);
            // When there is no analysis text, its title and body are both hidden.
            if (TextUtils.isEmpty(questionInfo.analysis))
            {
                analysisText.setVisibility(GONE);
                analysisTitleText.setVisibility(GONE);
            }

            // The word list is stored as the view's tag so later calls can recolor the words
            // without rebuilding them.
            viewGroup.setTag(textList);
            answerView = viewGroup;
        }

        ArrayList<TextView> textList = (ArrayList<TextView>) answerView.getTag();
        String[] correctAnswers = correctAnswer.split(",");
        List answerList = parseAnswerList(getUserAnswerString());

        // Position i is black when the user's i-th id equals the i-th correct id, and red
        // otherwise, including positions the user left empty. Example: correct "1,2,3" and user
        // [1,3] give black, red, red.
        for (int i = 0; i < correctAnswers.length; i++)
        {
            if (answerList.size() > 0 && i <= answerList.size() - 1 && String.valueOf(answerList.get(i)).equals(correctAnswers[i]))
            {
                textList.get(i).setTextColor(getResources().getColor(R.color.common_txt_black));
            } else
            {
                textList.get(i).setTextColor(getResources().getColor(R.color.red_xx));
            }
        }

        return answerView;
    }

    @Override
    public void setState(QStateEntity stateEntity)
    {
        // Before loadData, itemViews is null and only the state is stored. Afterwards every item
        // is locked in Schema_Show_Result and unlocked in any other schema.
        this.stateEntity = stateEntity;

        if (itemViews != null)
        {
            for (int i = 0; i < itemViews.size(); i++)
            {
                if (this.stateEntity.questionSchema == QSchema.Schema_Show_Result)
                {
                    itemViews.get(i).setMovableByTouch(false);
                } else
                {
                    itemViews.get(i).setMovableByTouch(true);
                }
            }
        }
    }
}
