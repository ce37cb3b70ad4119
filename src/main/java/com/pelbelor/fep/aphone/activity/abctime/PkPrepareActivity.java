/*
 * Runs a landscape screen where the player picks word or sentence PK for a book. It then waits
 * through a circular search animation while a delayed request looks for an opponent, and finally
 * shows both players with slide-in and scaling VS animations before launching the chosen PK
 * activity. The book entity from the intent decides which mode panels appear and, for homework
 * (homework_id > 0), whether a finished mode opens its stored report instead of matching. Every
 * network reply arrives in onSuccess or onFailure, which dispatch on request type. selectMode, set
 * by a click or by the again-select extra, chooses both the matching request and the activity that
 * the start text opens.
 */
package com.pelbelor.fep.aphone.activity.abctime;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Path;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.dialog.AbcSimpleDialog;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.GetPKResultEntity;
import com.pelbelor.fep.aphone.entity.abctime.SubmitPKResultEntity;
import com.pelbelor.fep.aphone.ui.abctime.ABCTimeTextView;
import com.pelbelor.fep.aphone.ui.abctime.SearchPathView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import java.util.Random;

import zhl.common.base.BaseActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * <p/> abc pk准备页面
 */
public class PkPrepareActivity extends BaseActivity implements RequestCallback {

    /**
     * Extra keys written by both start helpers and read back in initComponentEvent.
     */
    private static final String ENTITY_EXTRA_KEY = "ABCTimeBookEntity";
    private static final String AGAIN_SELECT_KEY = "again_select";

    public static void start(Context context, ABCTimeBookEntity bookEntity) {
        Intent intent = new Intent(context, PkPrepareActivity.class);
        intent.putExtra(ENTITY_EXTRA_KEY, bookEntity);
        context.startActivity(intent);
    }

    /**
     * An againSelect of 1 or 2 makes initComponentEvent simulate a click on the word or sentence
     * button, so matching begins without the choice screen; any other value leaves the choice to
     * the player.
     */
    public static void startWithAgainSelect(Context context, ABCTimeBookEntity bookEntity, int againSelect) {
        Intent intent = new Intent(context, PkPrepareActivity.class);
        intent.putExtra(ENTITY_EXTRA_KEY, bookEntity);
        intent.putExtra(AGAIN_SELECT_KEY, againSelect);
        context.startActivity(intent);
    }

    private Handler handler;
    @ViewInject(R.id.iv_back)
    ImageView backButton;
    @ViewInject(R.id.ll_pk_sel)
    LinearLayout selectLayout;

    @ViewInject(R.id.ll_pk_word)
    LinearLayout wordLayout;
    @ViewInject(R.id.ll_pk_sentence)
    LinearLayout sentenceLayout;
    @ViewInject(R.id.tv_pk_words_score)
    ABCTimeTextView wordScoreText;
    @ViewInject(R.id.tv_pk_sentence_score)
    ABCTimeTextView sentenceScoreText;

    @ViewInject(R.id.rl_pk_search)
    RelativeLayout searchLayout;
    @ViewInject(R.id.iv_words_sel)
    ImageView wordSelButton;
    @ViewInject(R.id.iv_sentence_sel)
    ImageView sentenceSelButton;
    @ViewInject(R.id.space_pk_sel)
    Space selSpace;

    @ViewInject(R.id.rl_pk_match)
    RelativeLayout matchLayout;
    @ViewInject(R.id.tv_pk_start)
    ABCTimeTextView startText;
    @ViewInject(R.id.rl_head_abc_vs_other)
    RelativeLayout vsOtherLayout;
    @ViewInject(R.id.tv_vs_other_name)
    ABCTimeTextView vsOtherNameText;
    @ViewInject(R.id.rl_head_abc_vs_me)
    RelativeLayout vsMeLayout;
    @ViewInject(R.id.tv_vs_me_name)
    ABCTimeTextView vsMeNameText;
    @ViewInject(R.id.iv_head_abc_vs_other)
    SimpleDraweeView vsOtherAvatar;
    @ViewInject(R.id.iv_head_abc_vs_me)
    SimpleDraweeView vsMeAvatar;
    @ViewInject(R.id.iv_vs_abc)
    ImageView vsAbcImage;

    @ViewInject(R.id.my_search)
    SearchPathView searchPathView;  //圆圈线
    /**
     * Circle built by drawSearchCircle and handed to searchPathView before each first search.
     */
    private Path searchPath;
    private SearchPathView.SearchListener searchCallback;

    /**
     * Captured through onAnimatorCreated and cancelled once an opponent is shown or matching
     * fails.
     */
    private ValueAnimator searchAnimator;  //圆圈线动画
    /**
     * -1 means no mode chosen yet, 1 means word PK and 2 means sentence PK; onSuccess relies on
     * selectMode > 0 to treat error code -1 as a failed match.
     */
    private int selectMode = -1;

    private ABCTimeBookEntity bookEntity;
    private SoundPool matchSoundPool;
    private int matchSoundId;
    private SoundPool backSoundPool;
    private int backSoundId;
    /**
     * Matching results passed to the PK activities when the start text is clicked.
     */
    private SubmitPKResultEntity wordPkResult;
    private SubmitPKResultEntity sentencePkResult;
    /**
     * Homework results from the result requests, passed to the report activities.
     */
    private GetPKResultEntity wordReport;
    private GetPKResultEntity sentenceReport;
    private AbcSimpleDialog matchFailDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_pk_prepare);
        // Injection must run before initComponentEvent, because every view field used there is
        // filled by it.
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        // The book must be read first, since initScoreViews, updateStatusViews and the click
        // handlers all dereference it.
        bookEntity = (ABCTimeBookEntity) getIntent().getSerializableExtra(ENTITY_EXTRA_KEY);
        selectMode = getIntent().getIntExtra(AGAIN_SELECT_KEY, -1);  //1-单词  2-句子
        wordSelButton.setOnClickListener(this);
        sentenceSelButton.setOnClickListener(this);
        startText.setOnClickListener(this);
        initBackButton();
        initScoreViews();
        // Animations are loaded here so they are ready when onMatchSoundLoaded runs after a match.
        loadAnimations();
        // The simulated click only posts a delayed request, so the request cannot complete before
        // this method returns and buildMatchFailDialog has created the dialog.
        if (selectMode == 1) {
            wordSelButton.performClick();
        } else if (selectMode == 2) {
            sentenceSelButton.performClick();
        }
        buildMatchFailDialog();
    }

    private void initBackButton() {
        backButton.setOnClickListener(this);
        // The back sound is loaded up front so the click on the back button can play it at once.
        backSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        backSoundId = backSoundPool.load(this, R.raw.back, 1);
    }

    @Override
    public void initComponentValue() {
        updateStatusViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A handler exists only after a search has started; clearing it stops a pending delayed
        // matching request from firing after destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (backSoundPool != null) {
            backSoundPool.release();
        }
        if (matchSoundPool != null) {
            matchSoundPool.release();
        }
    }

    private void updateStatusViews() {
        // Panels are chosen by oral_status and by whether topic_quiz has entries, e.g. oral_status
        // 1 with two quiz items shows both panels plus the spacer; oral_status 0 with an empty
        // list matches no branch and leaves the layout's own visibility.
        if (bookEntity.oral_status == 0 && bookEntity.topic_quiz.size() > 0) { //单词pk
            wordLayout.setVisibility(View.VISIBLE);
            sentenceLayout.setVisibility(View.GONE);
            selSpace.setVisibility(View.GONE);
        } else if (bookEntity.oral_status == 1 && bookEntity.topic_quiz.size() == 0) { //句子pk
            wordLayout.setVisibility(View.GONE);
            sentenceLayout.setVisibility(View.VISIBLE);
            selSpace.setVisibility(View.GONE);
        } else if (bookEntity.oral_status == 1 && bookEntity.topic_quiz.size() > 0) { //单词句子都pk
            wordLayout.setVisibility(View.VISIBLE);
            sentenceLayout.setVisibility(View.VISIBLE);
            selSpace.setVisibility(View.VISIBLE);
        }
    }

    // 初始化成绩view
    private void initScoreViews() {
        // For homework, a max score below zero marks the mode as not yet done and shows the
        // pending text in white; otherwise the result is fetched by record id and the label is
        // filled in onSuccess.
        if (bookEntity.homework_id > 0) { // 作业：显示单词和句子pk成绩
            wordScoreText.setVisibility(View.VISIBLE);
            sentenceScoreText.setVisibility(View.VISIBLE);
            if (bookEntity.word_pk_score_max < 0) {
                wordScoreText.setTextColor(ContextCompat.getColor(this, com.velvalix.booksdk.R.color.white));
                wordScoreText.setText("待完成");
            } else {
                execute(RequestFactory.create(ApiRegistry.WORD_PK_RESULT_REQUEST, bookEntity.record_id_word), this);
            }
            if (bookEntity.sentence_pk_score_max < 0) {
                sentenceScoreText.setTextColor(ContextCompat.getColor(this, com.velvalix.booksdk.R.color.white));
                sentenceScoreText.setText("待完成");
            } else {
                execute(RequestFactory.create(ApiRegistry.SENTENCE_PK_RESULT_REQUEST, bookEntity.record_id_sentence), this);
            }
        } else {
            wordScoreText.setVisibility(View.GONE);
            sentenceScoreText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // The sound is played before finish so it starts as the screen closes.
                backSoundPool.play(backSoundId, 1f, 1f, 0, 0, 1f);
                finish();
                break;
            case R.id.iv_words_sel:
                // For finished homework the report opens with whatever wordReport holds, which
                // stays null until the WORD_PK_RESULT_REQUEST reply has been stored.
                if (bookEntity.homework_id > 0 && bookEntity.word_pk_score_max >= 0) {
                    AbcWordsPreviewReportActivity.start(this, bookEntity, wordReport);
                } else {
                    selectMode = 1;
                    showSearchView();
                }
                break;
            case R.id.iv_sentence_sel:
                if (bookEntity.homework_id > 0 && bookEntity.sentence_pk_score_max >= 0) {
                    AbcPkSentenceReportActivity.start(this, bookEntity, sentenceReport);
                } else {
                    selectMode = 2;
                    showSearchView();
                }
                break;
            case R.id.tv_pk_start:
                // With no mode chosen (-1) the click does nothing; otherwise this screen finishes
                // after launching, so going back does not return to it.
                if (selectMode == 1) {
                    AbcPKWordsActivity.start(this, wordPkResult, bookEntity);
                    finish();
                } else if (selectMode == 2) {
                    AbcPKSentencesActivity.start(this, sentencePkResult, bookEntity);
                    finish();
                }
                break;
        }
    }

    //展示匹配页面
    private void showSearchView() {
        // Hides the mode choice and shows the search panel; the callback is rebuilt so the circle
        // matches the current screen size.
        selectLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
        setupSearchCallback();
        searchPathView.startSearch(searchCallback);
    }

    //绘制圆圈线
    private void drawSearchCircle(float x, float y, float radius) {
        searchPath = new Path();
        searchPath.addCircle(x, y, radius, Path.Direction.CW);
    }

    //设置搜索动画回调
    private void setupSearchCallback() {
        //圆心  屏幕的宽高
        int screenWidth = CommonUtils.getScreenWidth(this);
        int screenHeight = CommonUtils.getScreenHeight(this);
        int smallerScreenSize = Math.min(screenWidth, screenHeight);
        // Integer maths, e.g. a 1920 by 1080 screen gives a centre of (960, 585) and a radius of
        // 1080 / 8 = 135.
        drawSearchCircle(screenWidth / 2, screenHeight / 2 + 45, smallerScreenSize / 8);
        searchPathView.setPath(searchPath);

        searchCallback = new SearchPathView.SearchListener() {
            @Override
            public void onAnimatorCreated(ValueAnimator valueAnimator) {
                searchAnimator = valueAnimator;
            }

            @Override
            public void onSearchStart() {
                // A fresh handler is stored on each search start so onDestroy can remove the
                // pending request.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Mode 1 requests a word opponent; any other value requests a sentence
                        // opponent.
                        if (selectMode == 1) {
                            execute(RequestFactory.create(ApiRegistry.WORD_PK_USER_REQUEST, bookEntity.id), PkPrepareActivity.this);
                        } else {
                            execute(RequestFactory.create(ApiRegistry.SENTENCE_PK_USER_REQUEST, bookEntity.id), PkPrepareActivity.this);
                        }
                    }
                }, (new Random().nextInt(3) + 1) * 1000);
            }

            @Override
            public void onSearchEnd() {
            }
        };
    }

    /**
     * The match panel waits for this sound to finish loading, so the panel, its animations and the
     * sound start together.
     */
    private void initMatchSound() {
        matchSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        matchSoundId = matchSoundPool.load(this, R.raw.matchmp3, 1);
        matchSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int i, int i1) {
                onMatchSoundLoaded();
            }
        });
    }

    private ScaleAnimation scaleAnim;
    private TranslateAnimation leftMoveAnim;
    private TranslateAnimation rightMoveAnim;

    private void loadAnimations() {
        leftMoveAnim = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.left_move_in_abc_vs);
        rightMoveAnim = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.right_move_in_abc_vs);
        scaleAnim = (ScaleAnimation) AnimationUtils.loadAnimation(this, R.anim.scale_anim_abc);
    }

    /**
     * Reveals the match panel and starts the VS scaling and the side slide-ins together.
     */
    private void onMatchSoundLoaded() {
        matchLayout.setVisibility(View.VISIBLE);
        startVsAnimations();
        startSlideInAnimations();
    }

    private void startSlideInAnimations() {
        // The opponent's panel uses the left-move animation and the player's panel uses the
        // right-move one.
        vsOtherLayout.startAnimation(leftMoveAnim);
        vsMeLayout.startAnimation(rightMoveAnim);
    }

    private void startVsAnimations() {
        // The listener is set before the animation starts so that the match sound plays as the
        // scaling begins, with left volume 0.5, right volume 0.7, priority 3, no loop and normal
        // rate.
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                matchSoundPool.play(matchSoundId, 0.5f, 0.7f, 3, 0, 1f);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // One ScaleAnimation instance drives both the start text and the VS image.
        startText.startAnimation(scaleAnim);
        vsAbcImage.startAnimation(scaleAnim);
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // Dispatches on request type; the matching replies show the opponent, and the result
        // replies fill the homework score labels.
        hideLoadingDialog();
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.SENTENCE_PK_USER_REQUEST: //匹配句子成功
                    sentencePkResult = (SubmitPKResultEntity) response.getData();
                    showPkOpponent(sentencePkResult);
                    break;
                case ApiRegistry.WORD_PK_USER_REQUEST: //匹配单词成功
                    wordPkResult = (SubmitPKResultEntity) response.getData();
                    showPkOpponent(wordPkResult);
                    break;
                case ApiRegistry.WORD_PK_RESULT_REQUEST: //单词成绩
                    wordReport = (GetPKResultEntity) response.getData();
                    if (wordReport != null) {
                        wordScoreText.setTextColor(ContextCompat.getColor(this, R.color.abc_title_yellow));
                        // An if_pk_win of 0 shows a loss and 1 shows a win; any other value, e.g.
                        // 2, shows a draw.
                        if (wordReport.if_pk_win == 0) {  //失败
                            wordScoreText.setText("失败");
                        } else if (wordReport.if_pk_win == 1) { //胜利
                            wordScoreText.setText("胜利");
                        } else {
                            wordScoreText.setText("平局");
                        }
                    }
                    break;
                case ApiRegistry.SENTENCE_PK_RESULT_REQUEST: //句子成绩
                    sentenceReport = (GetPKResultEntity) response.getData();
                    if (sentenceReport != null) {
                        sentenceScoreText.setTextColor(ContextCompat.getColor(this, R.color.abc_title_yellow));
                        if (sentenceReport.if_pk_win == 0) {  //失败
                            sentenceScoreText.setText("失败");
                        } else if (sentenceReport.if_pk_win == 1) { //胜利
                            sentenceScoreText.setText("胜利");
                        } else {
                            sentenceScoreText.setText("平局");
                        }
                    }
                    break;
            }
        } else {
            // While a mode is chosen, an error code of -1 from any request is treated as no
            // opponent found, so the search stops and the retry dialog appears; other errors only
            // show the server message.
            if (selectMode > 0) {
                if (response.getCode() == -1) { //未匹配到对手
                    searchAnimator.cancel();
                    searchLayout.setVisibility(View.GONE);
                    matchFailDialog.showDialog(this);
                } else {
                    toast(response.getMessage());
                }
            } else {
                toast(response.getMessage());
            }
        }
    }

    @Override
    public void onFailure(Request request, String s) {
        hideLoadingDialog();
        toast(s);
        // Transport failures of the score requests only toast; failures of the matching requests
        // also stop the search and offer a retry.
        if (request.getType() != ApiRegistry.SENTENCE_PK_USER_REQUEST && request.getType() != ApiRegistry.WORD_PK_USER_REQUEST) {
            return;
        }
        // Guarded because the animator field is set only through onAnimatorCreated.
        if (searchAnimator != null) {
            searchAnimator.cancel();
        }
        searchLayout.setVisibility(View.GONE);
        matchFailDialog.showDialog(this);
    }

    private void buildMatchFailDialog() {
        matchFailDialog = new AbcSimpleDialog.Builder()
                .setContent("未匹配到对手，请重试")
                .setLeft("直接退出")
                .setRight("重试")
                .setCallback(new AbcSimpleDialog.ClickCallback() {
                    @Override
                    public void onResult(int result) {
                        // Result 0 is the left exit button and 1 is the right retry button; a
                        // retry shows the search panel again and reuses the same callback, whose
                        // onSearchStart posts a new delayed matching request.
                        if (result == 0) {
                            finish();
                        }
                        if (result == 1) {
                            searchLayout.setVisibility(View.VISIBLE);
                            searchPathView.startSearch(searchCallback);
                        }
                    }
                })
                .build();
    }

    //显示pk的对方
    private void showPkOpponent(SubmitPKResultEntity pkResult) {
        // The opponent's avatar string is converted with ImageLoader.toUri, while the player's own
        // avatar_url is passed directly.
        UserEntity userInfo = OwnApplicationLike.getUserInfo();
        vsOtherAvatar.setImageURI(ImageLoader.toUri(pkResult.be_pk_user_avatar));
        vsMeAvatar.setImageURI(userInfo.avatar_url);
        vsOtherNameText.setText(pkResult.be_pk_user_name);
        vsMeNameText.setText(CommonUtils.getDisplayName(userInfo));
        // The search stops here, but the match panel only appears once initMatchSound reports that
        // the sound has loaded.
        searchAnimator.cancel();
        searchLayout.setVisibility(View.GONE);
        initMatchSound();
    }
}
