/*
 * Shows a dialogue question: a ListView of conversation lines under a header holding the question
 * stem, whose audio plays line by line, and a ViewPager of sub-question views that a bottom panel
 * reveals once the result is shown. bindQuestion stores the info and state, then loadData builds
 * the sub-question views, the audio listeners, the list, the pager and the schema layout in that
 * order, since later steps read fields set by earlier ones. The shared fields playingIndex,
 * resultShown and translationShown drive both the row rendering and the click handling.
 * Sub-question changes go through setCurrentSubQuestion, reached from pager swipes, onText and
 * EventBus QuestionActionEvents filtered by this question's guid.
 */
package com.pelbelor.fep.aphone.ui.question;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.event.QuestionActionEvent;
import com.pelbelor.fep.aphone.entity.question.QDetailEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QTargetEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;

import de.greenrobot.event.EventBus;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 对话练习
 */
public class QConversationView extends QuestionView {
    private final static String TAG = "QConversationView";
    @ViewInject(R.id.question_title)
    private TextView questionTitleView;
    @ViewInject(R.id.tv_title)
    private TextView titleView;
    @ViewInject(R.id.tv_question_count)
    private TextView countView;
    @ViewInject(R.id.vp_questions)
    private QViewPager viewPager;
    @ViewInject(R.id.tv_show_translate)
    private TextView translateButton;
    @ViewInject(R.id.tv_continue)
    private TextView continueButton;
    @ViewInject(R.id.tv_tip)
    private TextView tipView;
    @ViewInject(R.id.lv_conversation)
    private ListView conversationList;
    @ViewInject(R.id.qbv_bottom)
    private QBottomView bottomView;
    private Context context;

    // 子题
    private List<QInfoEntity> subQuestions = new ArrayList<>();
    // 子题View
    private QuestionView[] subQuestionViews = null;
    private QSubQuestionPagerAdapter pagerAdapter;
    //if the translation shown
    private boolean translationShown = false;
    private boolean resultShown = false;
    private QDetailEntity questionDetail;
    private QStateEntity stateEntity;
    private String questionGuid;
    private TargetListAdapter adapter;
    //record the current item's index
    private int currentIndex;
    /**
     * List position of the line being played; position 0 is the header, so targets entry n sits at
     * position n + 1. It is set to -1 after a stop or after the last line.
     */
    private int playingIndex;
    /**
     * Horn icon of the playing row; the adapter reassigns it when that row is rebound, because
     * recycled rows change which view shows a position.
     */
    private ImageView playingIcon;
    private MediaPlayerController audioPlayer;
    private PlaybackController.PlaybackListener playbackListener;
    private PlaybackController.PlayCompleteListener playbackCallback;
    private QInfoEntity questionInfo;
    private QUserAnswerEntity userAnswer;
    /**
     * Set by showUserAnswer so that pager views created later also show their stored answers.
     */
    private boolean answered;

    public QConversationView(Context context) {
        super(context);
        initView(context);
    }

    public QConversationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public QConversationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public static QConversationView create(Context context) {
        return new QConversationView(context);
    }

    @Override
    protected void onAttachedToWindow() {
        // Registers so that onEventMainThread receives action events, and releases the shared
        // player; any exception from either call is ignored.
        try {
            EventBus.getDefault().register(this);
            audioPlayer.release();
        } catch (Exception e) {
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        }
        super.onDetachedFromWindow();
    }

    /**
     * 初始化View
     *
     * @param context
     */
    private void initView(Context context) {
        this.context = context;
        // Inflates into this view with attachToRoot true, then injection fills the @ViewInject
        // fields; they stay null until this runs.
        LayoutInflater.from(context).inflate(R.layout.question_conversation_view, this, true);
        ViewUtils.inject(this);
    }

    @Override
    public void bindQuestion(QInfoEntity qInfoEntity, QStateEntity state) {
        // Must be called before the other overrides, since loadData and the adapters read
        // questionInfo and stateEntity.
        stateEntity = state;
        questionInfo = qInfoEntity;
        init();
        loadData();
    }

    @Override
    public QInfoEntity getQuestionInfo() {
        return questionInfo;
    }

    @Override
    public void init() {
        continueButton.setOnClickListener(this);
    }

    @Override
    public void loadData() {
        // Order matters: the list header and adapters read questionDetail, and the pager reads
        // subQuestionViews, both set by loadSubQuestions.
        loadSubQuestions();
        initAudio();
        setupConversationList();
        setupPager();
        updateSchemaLayout();
    }

    private void loadSubQuestions() {
        questionDetail = questionInfo.getQuestionDetail();
        questionGuid = questionInfo.question_guid;
        subQuestions = questionInfo.subQuestionList;
        // Every sub-question view is created up front. Each gets its own state copying the schema,
        // with parentId set so onEventMainThread can recognise its events. Example: with 3
        // sub-questions and a parent whose isLast is true, only index 2 is marked isLast.
        subQuestionViews = new QuestionView[subQuestions.size()];
        for(int i = 0;i < subQuestions.size(); i++) {
            QStateEntity stateEntity = new QStateEntity();
            stateEntity.questionSchema = this.stateEntity.questionSchema;
            stateEntity.isLast = this.stateEntity.isLast && i == subQuestions.size() - 1;
            stateEntity.parentId = questionGuid;
            QuestionView view = QuestionPaperHelper.createQuestionView(context, subQuestions.get(i), stateEntity);
            subQuestionViews[i] = view;
        }

        // After a line finishes, scrolls to the next list position and, 500 ms later, simulates a
        // click on it, which runs the item click listener to play that line.
        playbackCallback = new PlaybackController.PlayCompleteListener() {
            @Override
            public void onComplete() {
                //auto play next
                if(playingIndex < adapter.getCount()) {
                    Logger.log(TAG, "playNext");
                    conversationList.smoothScrollToPosition(playingIndex + 1);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // getChildAt counts only visible rows, so the list position minus the
                            // first visible position gives the child index.
                            conversationList.performItemClick(
                                    conversationList.getChildAt(playingIndex + 1 - conversationList.getFirstVisiblePosition()),
                                    playingIndex + 1,
                                    adapter.getItemId(playingIndex + 1));
                        }
                    }, 500);

                }else {
                    // Resets the playing marker when there is no next position to play.
                    playingIndex = -1;
                }
            }
        };
    }

    private void setupConversationList() {
        //add header
        setupHeader();
        // setupHeader runs first so the header is added before setAdapter, as older ListView
        // versions require.
        adapter = new TargetListAdapter();
        conversationList.setAdapter(adapter);
        conversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicking the row that is already playing stops it rather than restarting it.
                if(position == playingIndex) {
                    //already playing, stop it
                    Logger.log(TAG, "stop" + playingIndex + position);
                    audioPlayer.stop();
                    playingIndex = -1;
                } else {
                    Logger.log(TAG, "playItem" + playingIndex + position);
                    //key point is the position is the ListViewPosition which starts from 1(0 is header)
                    if (position == 0 || resultShown) {
                        return;
                    }
                    //not current playing item,play
                    audioPlayer.stop();
                    // The holder was stored as the row's tag by TargetListAdapter.getView.
                    TargetViewHolder holder = (TargetViewHolder) view.getTag();
                    playingIcon = holder.hornButton;
                    playingIndex = position;
                    //play the nth item's audio and set callback
                    audioPlayer.setListener(playbackListener);
                    // Converts the list position to a targets index; for example, position 1 plays
                    // targets[0]. The player reports back to playbackCallback when the clip ends.
                    audioPlayer.playStream(questionDetail.targets.get(position - 1).audio_url, playbackCallback, 1000);
                    playingIcon.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initAudio() {
        // Shared singleton player. The listener only toggles the horn icon of whichever row
        // playingIcon currently points to.
        audioPlayer = MediaPlayerController.getInstance();
        playbackListener = new PlaybackController.PlaybackListener() {
            @Override
            public void onStop() {
                if(playingIcon != null) {
                    playingIcon.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onStart() {
                if(playingIcon != null) {
                    playingIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onComplete() {
                if(playingIcon != null) {
                    playingIcon.setVisibility(View.INVISIBLE);
                }
            }
        };
    }

    private void setupPager() {
        pagerAdapter = new QSubQuestionPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // The counter shows the current page number, in larger orange text, over the total,
        // starting at 1.
        countView.setText(Html.fromHtml("<font color='#FF6C00'><big>1</big></font>/" + subQuestions.size()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A swipe updates the counter and stops any audio. It passes bSetter as true so
                // setCurrentSubQuestion does not set the pager item again from inside the pager's
                // own callback.
                countView.setText(Html.fromHtml("<font color='#FF6C00'><big>"
                        + (position + 1) + "</big></font>/" + subQuestions.size()));
                MediaPlayerController.getInstance().stop();
                setCurrentSubQuestion(position, true, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void setupHeader() {
        View headerView = LayoutInflater.from(context).inflate(R.layout.question_reading_header,
                conversationList, false);
        // Runs injection again against the header so that fields such as questionTitleView and
        // translateButton resolve to views inside it.
        ViewUtils.inject(this, headerView);
        // An HTML stem replaces the title TextView with a WebView capped at the screen height
        // minus 200 dp, with a 40 dp bottom margin. Example: a 1920 px screen at density 3 gives a
        // 1320 px cap.
        if(questionDetail.trunk.isHtmlText()) {
            //replace html view in replace of content text
            ((LinearLayout)headerView).removeView(questionTitleView);
            LimitedHeightWebView webView = new LimitedHeightWebView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, DisplayUtils.dip2px(getContext(), 40.0f));
            webView.setMaxHeight(DisplayUtils.getScreenHeight(getContext()) - DisplayUtils.dip2px(getContext(), 200.0f));
            webView.setLayoutParams(params);
            ((LinearLayout)headerView).addView(webView);
            webView.loadData(questionDetail.trunk.content, "text/html;charset=UTF-8", null);
            webView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        } else {
            questionTitleView.setText(questionDetail.trunk.content);
        }
        conversationList.addHeaderView(headerView);
        translateButton.setOnClickListener(this);
    }

    private void updateSchemaLayout() {
        // In result mode the result panel opens and swiping is allowed. Exam mode also allows
        // swiping. Any other schema locks the pager, so moving on happens only through code, such
        // as QUESTION_NEXT events.
        if(stateEntity.questionSchema == QSchema.Schema_Show_Result) {
            //show result
            showResult();
            //can scroll
            viewPager.setCanScroll(true);
        } else if(stateEntity.questionSchema == QSchema.Schema_Exam){
            viewPager.setCanScroll(true);
        }else {
            viewPager.setCanScroll(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Continue reveals the result panel, and the translate toggle refreshes the rows so
            // the Chinese lines show or hide.
            case R.id.tv_continue:
                //show explain
                showResult();
                break;
            case R.id.tv_show_translate:
                translationShown = !translationShown;
                translateButton.setText(translationShown ? "隐藏译文" : "显示译文");
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    private void showResult() {
        continueButton.setVisibility(GONE);
        translateButton.setVisibility(GONE);
        // Translation is switched off and the rows are refreshed so that, with resultShown set,
        // they render numbered blanks.
        translationShown = false;
        adapter.notifyDataSetChanged();
        if(playingIndex != -1) {
            audioPlayer.stop();
        }
        resultShown = true;
        ((RelativeLayout.LayoutParams) conversationList.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.qbv_bottom);
        bottomView.setVisibility(VISIBLE);
        bottomView.setHeightPx(DisplayUtils.getScreenHeight(context) / 5 * 3);
        //set the first question
        setCurrentSubQuestion(0, true, false);
    }

    @Override
    public void onText(String guid) {
        // Only acts when sub-questions exist and the guid is non-empty. It opens the result and
        // jumps the pager, without animation, to the matching sub-question; with no match it stays
        // at the index showResult selected.
        if(questionInfo.subQuestionList!= null && questionInfo.subQuestionList.size()> 0 && !TextUtils.isEmpty(guid)) {
            //find the index of the sub question with this guid
            showResult();
            for(int i = 0;i < questionInfo.subQuestionList.size();i++) {
                if(questionInfo.subQuestionList.get(i).question_guid.equals(guid)) {
                    setCurrentSubQuestion(i, false, false);
                    return;
                }
            }
        }
    }

    @Override
    public void showUserAnswer(QUserAnswerEntity userAnswerEntity) {
        userAnswer = userAnswerEntity;
        answered = true;
        // Each sub view gets its own stored answer; the argument itself is only kept in
        // userAnswer. Views the pager creates later get theirs through the answered flag.
        for(int i = 0;i < subQuestionViews.length; i++) {
            if(subQuestionViews[i] != null) {
                subQuestionViews[i].showUserAnswer(subQuestions.get(i).getUserAnswer());
            }
        }
        // If the result is already shown, running showResult again refreshes the rows and panel
        // and reselects index 0.
        if(resultShown){
            showResult();
        }
    }

    @Override
    public void clearState() {

    }

    @Override
    public int getDegree() {
        return subQuestionViews[currentIndex].getDegree();
    }

    @Override
    public boolean canSubmit() {
        // Submission needs every sub view to exist and accept submission; a single null view or
        // refusal returns false.
        for (QuestionView subQuestionView : subQuestionViews) {
            if (subQuestionView == null || !subQuestionView.canSubmit()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isCorrect() {
        return subQuestionViews[currentIndex].isCorrect();
    }

    @Override
    public void playAudio() {
        // Before the result, plays the first line by simulating a click on list position 1 after
        // 500 ms. getChildAt(1) is that row when the header is the first visible child. After the
        // result, the current sub-question plays instead.
        if(!resultShown) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    conversationList.performItemClick(
                            conversationList.getChildAt(1),
                            1,
                            adapter.getItemId(1));
                }
            }, 500);
        } else {
            subQuestionViews[currentIndex].playAudio();
        }
    }

    @Override
    public String getUserAnswerString() {
        // Writes each sub view's answer, submit flag, degree and correctness (1 or 0) back into
        // its entity, then returns only the current sub view's answer string.
        for (int i = 0; i < subQuestionViews.length; i++) {
            QUserAnswerEntity answerEntity = subQuestions.get(i).getUserAnswer();
            answerEntity.answer = subQuestionViews[i].getUserAnswerString();
            answerEntity.can_submit = subQuestionViews[i].canSubmit();
            answerEntity.degree = subQuestionViews[i].getDegree();
            answerEntity.if_right = subQuestionViews[i].isCorrect() ? 1 : 0;
            subQuestions.get(i).setUserAnswer(answerEntity);
        }
        return subQuestionViews[currentIndex].getUserAnswerString();
    }

    @Override
    public View getUserAnswerView() {
        return subQuestionViews[currentIndex].getUserAnswerView();
    }

    @Override
    public void setState(QStateEntity state) {
        // Gives every existing sub view a fresh state built the same way as in loadSubQuestions,
        // then reapplies the swipe and result layout for the new schema.
        this.stateEntity = state;

        for(int i = 0; i < subQuestionViews.length; i++) {
            if(subQuestionViews[i] != null) {
                QStateEntity subState = new QStateEntity();
                subState.questionSchema = stateEntity.questionSchema;
                subState.isLast = stateEntity.isLast && i == subQuestionViews.length - 1;
                subState.parentId = questionGuid;
                subQuestionViews[i].setState(subState);
            }
        }
        updateSchemaLayout();
    }

    @Override
    public QuestionView getCurrentSubQuestionView() {
        return subQuestionViews[currentIndex];
    }

    /**
     * Builds one row per target, using a left or right layout so that consecutive speakers
     * alternate sides.
     */
    public class TargetListAdapter extends BaseAdapter {
        private final int leftType = 0;
        private final int rightType = 1;
        private int sideType = 0;
        private int lastAvatarId;

        @Override
        public int getCount() {
            // A null targets list yields an empty list with only the header.
            return questionDetail.targets == null ? 0 : questionDetail.targets.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Walks from the first target up to position, flipping side whenever the avatar id
            // changes. Example: avatars [5, 5, 7, 5] give types 0, 0, 1, 0. The work grows with
            // the position, and sideType and lastAvatarId serve only as scratch values reset on
            // each call.
            sideType = 0;
            lastAvatarId = questionDetail.targets.get(0).avatar_id;
            for(int i = 1; i <= position; i++) {
                if(lastAvatarId != questionDetail.targets.get(i).avatar_id) {
                    sideType = (sideType + 1) % 2;
                    lastAvatarId = questionDetail.targets.get(i).avatar_id;
                }
            }
            return sideType;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int itemType = getItemViewType(position);
            // A fresh holder is injected only for newly inflated rows. ListView recycles rows only
            // within the same view type, so a reused row's tag matches its layout.
            TargetViewHolder holder = new TargetViewHolder();
            if(itemType == leftType) {
                if(convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.question_reading_left_item, parent, false);
                    ViewUtils.inject(holder, convertView);
                    convertView.setTag(holder);
                }else {
                    holder = (TargetViewHolder)convertView.getTag();
                }

            }else if(itemType == rightType) {
                if(convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.question_reading_right_item, parent, false);
                    ViewUtils.inject(holder, convertView);
                    convertView.setTag(holder);
                }else {
                    holder = (TargetViewHolder)convertView.getTag();
                }
            }

            QTargetEntity target = questionDetail.targets.get(position);
            holder.avatar.setImageURI(ImageLoader.toUri(target.avatar_url));
            // The plain text drops the || markers that delimit blanks.
            String engText = target.english_text.replace("||", "");
            holder.englishText.setText(engText);
            holder.chineseText.setText(target.chinese_text);
            holder.nameText.setText(target.avatar_name);

            if(translationShown) {
                holder.chineseText.setVisibility(VISIBLE);
            }else {
                holder.chineseText.setVisibility(GONE);
            }

            // playingIndex holds a list position, so this row is the playing one when it equals
            // position + 1.
            if(playingIndex == position + 1) {
                //playing load previous callback
                playingIcon = holder.hornButton;
                playingIcon.setVisibility(VISIBLE);
            }else {
                holder.hornButton.setVisibility(View.INVISIBLE);
            }

            if(resultShown) {
                int initialCount = countBlanksBefore(position);
                //replace the ||blanks|| with numbered underlines
                Pattern pattern = Pattern.compile("[|]{2}[^|]+[|]{2}");
                String engString = target.english_text;
                Matcher matcher = pattern.matcher(target.english_text);
                while(matcher.find()) {
                    String find = matcher.group();
                    initialCount++;
                    engString = engString.replace(find, "<u>&nbsp;&nbsp;&nbsp;&nbsp;" +
                            initialCount + "&nbsp;&nbsp;&nbsp;&nbsp;</u>");
                }
                holder.englishText.setText(Html.fromHtml(engString));
            }
            return convertView;
        }
    }

    class TargetViewHolder {
        @ViewInject(R.id.tv_name)
        public TextView nameText;
        @ViewInject(R.id.sv_user_icon)
        public SimpleDraweeView avatar;
        @ViewInject(R.id.ib_horn)
        public ImageButton hornButton;
        @ViewInject(R.id.tv_english)
        public TextView englishText;
        @ViewInject(R.id.tv_chinese)
        public TextView chineseText;

    }

    /**
     * Pages are the views cached in subQuestionViews; they are added on instantiate and removed on
     * destroy, so the same view is reused when a page returns.
     */
    class QSubQuestionPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page object returned is the view itself, which is why isViewFromObject compares
            // by identity.
            return instantiateSubQuestion(container, position);
        }

        @Override
        public int getCount() {
            return subQuestions.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public View instantiateSubQuestion(ViewGroup container, int position) {

            QStateEntity entity = new QStateEntity();
            entity.questionSchema = stateEntity.questionSchema;
            entity.isLast = stateEntity.isLast && position == getCount() - 1;
            entity.parentId = questionGuid;
            // Creates a view only where the cached slot is null; a new view for the current page
            // plays its audio, and it shows the stored answer once answers have been shown.
            if (subQuestionViews[position] == null) {
                QuestionView view = QuestionPaperHelper.createQuestionView(context, subQuestions.get(position), entity);
                subQuestionViews[position] = view;
                if(currentIndex == position) {
                    view.playAudio();
                }

                if(answered) {
                    subQuestionViews[position].showUserAnswer(subQuestions.get(position).getUserAnswer());
                }
            }
            container.addView(subQuestionViews[position]);
            return subQuestionViews[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    public int countBlanksBefore(int position) {
        //count the before position's blank count
        Pattern pattern = Pattern.compile("[|]{2}[^|]+[|]{2}");
        int count = 0;
        for(int i = 0;i < position;i++) {
            Matcher matcher = pattern.matcher(
                    questionDetail.targets.get(i).english_text);
            int temp = 0;
            while(matcher.find()) {
                temp++;
            }
            count += temp;
        }
        return count;
    }


    public void onEventMainThread(QuestionActionEvent event) {
        Logger.log("onEventMainThread", "onEventMainThread");
        // EventBus delivers this on the main thread. Only events carrying a QStateEntity whose
        // parentId is this question's guid, meaning events from its own sub-questions, are
        // handled.
        if (!(event.data instanceof QStateEntity)) {
            return;
        }

        QStateEntity entity = (QStateEntity) event.data;
        if (!entity.parentId.equals(questionGuid)) {
            return;
        }

        switch (event.type) {
            case QUESTION_SUBMIT:
                // A sub-question submit is forwarded as QUESTION_NEXT carrying this question's own
                // state, so the outer level decides what comes next.
                EventBus.getDefault().post(new QuestionActionEvent(
                        QuestionActionEvent.QuestionActionType.QUESTION_NEXT, stateEntity));
                break;
            case QUESTION_NEXT:
                // Moves to the next sub-question with animation; after the last one, passes
                // QUESTION_NEXT outward with this question's state.
                if (currentIndex < pagerAdapter.getCount() - 1){
                    setCurrentSubQuestion(currentIndex + 1, false, true);
                }else {
                    EventBus.getDefault().post(new QuestionActionEvent(
                            QuestionActionEvent.QuestionActionType.QUESTION_NEXT, stateEntity));
                }
                break;
            default:
                break;
        }
    }

    private void setCurrentSubQuestion(int index, boolean bSetter, boolean animate) {

        // changed is computed before clamping, and only indexes past the end are clamped down to
        // the last sub-question.
        boolean changed = index != currentIndex;
        if (index >= subQuestions.size()) {
            index = subQuestions.size() - 1;
        }

        currentIndex = index;

        // bSetter is true when the pager itself reported the change, so its item is set only for
        // changes made in code.
        if (!bSetter) {
            if (animate) {
                viewPager.setCurrentItem(index, true);
            } else {
                viewPager.setCurrentItem(index, false);
            }
        }

        // Audio plays only when the index actually changed and the view exists; the done event is
        // posted in every case.
        if (changed && subQuestionViews != null && subQuestionViews[currentIndex] != null) {
            //判断是否切换了题目
            subQuestionViews[currentIndex].playAudio();
        }
        EventBus.getDefault().post(new QuestionActionEvent(QuestionActionEvent.QuestionActionType.QUESTION_SUB_NEXT_DONE));
    }
}
