/*
 * Shows the outcome of a sentence PK between the current user and an opponent on a landscape
 * screen. It shows both avatars, a win or lose animation with its sound, two score arcs and two
 * per-sentence lists whose rows play the recordings. The data arrives as three Intent extras
 * written by start and read in initComponentEvent, which has to run before initComponentValue
 * because the lists are built from those fields. When the book carries a homework id above zero, a
 * retry button and a one-time submit button appear. Submit asks for confirmation, sends a homework
 * request, and on success posts sync and share events, then shows a dialog whose dismissal closes
 * the screen. All audio goes through the MediaPlayerController singleton, which follows the
 * activity lifecycle.
 */
package com.pelbelor.fep.aphone.activity.abctime;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.adapter.abc.PkResultAdapter;
import com.pelbelor.fep.aphone.dialog.AbcSimpleDialog;
import com.pelbelor.fep.aphone.dialog.SuccessDialog;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.AbcHomeworkResultEntity;
import com.pelbelor.fep.aphone.entity.abctime.AbcListEntity;
import com.pelbelor.fep.aphone.entity.abctime.SubmitEntity;
import com.pelbelor.fep.aphone.entity.abctime.SubmitPKResultEntity;
import com.pelbelor.fep.aphone.entity.oss.OssEvent;
import com.pelbelor.fep.aphone.entity.oss.OssEventEntity;
import com.pelbelor.fep.aphone.event.ShareEvent;
import com.pelbelor.fep.aphone.event.SyncEvent;
import com.pelbelor.fep.aphone.ui.abctime.ABCTimeTextView;
import com.pelbelor.fep.aphone.ui.abctime.ABCTimeTitleBar;
import com.pelbelor.fep.aphone.ui.abctime.ColorArcProgressBar;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.OssUploadHelper;
import com.pelbelor.fep.aphone.util.abctime.ABCTimeBookWrapper;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;

/**
 * Being a RequestCallback lets this activity pass itself to execute, so onSuccess and onFailure
 * below receive the homework submit result.
 */
public class AbcPkResultActivity extends BaseActivity implements RequestCallback {
    /**
     * These keys pair with start and initComponentEvent; the one named for a "me list" actually
     * carries the user's whole SubmitEntity.
     */
    private static final String EXTRA_BOOK_ENTITY = "ABCTimeBookEntity";
    private static final String EXTRA_ME_LIST = "melist";
    private static final String EXTRA_OTHER_LIST = "OTHER_LIST";
    @ViewInject(R.id.title_bar)
    ABCTimeTitleBar titleBar;
    @ViewInject(R.id.animation_win)
    LottieAnimationView winAnimation;
    @ViewInject(R.id.animation_lose)
    LottieAnimationView loseAnimation;
    @ViewInject(R.id.rv_result_list_me)
    RecyclerView meResultList;
    @ViewInject(R.id.rv_result_list_other)
    RecyclerView otherResultList;
    @ViewInject(R.id.pk_sentence_again)
    ABCTimeTextView againButton;
    @ViewInject(R.id.submit_pk_sentence)
    ABCTimeTextView submitButton;
    @ViewInject(R.id.progress_bar_pracitce_me)
    ColorArcProgressBar meProgressBar;
    @ViewInject(R.id.progress_bar_pracitce_other)
    ColorArcProgressBar otherProgressBar;
    @ViewInject(R.id.iv_head_abc_other_ex)
    SimpleDraweeView otherAvatar;
    @ViewInject(R.id.iv_head_abc_me_ex)
    SimpleDraweeView meAvatar;
    /**
     * Both adapters are read by both click handlers, because a click on either list refreshes the
     * two lists together.
     */
    private PkResultAdapter meAdapter;
    private PkResultAdapter otherAdapter;
    /**
     * Only one of the two pools is created, depending on the outcome, so onDestroy null-checks
     * each before releasing it.
     */
    private SoundPool winSoundPool;
    private SoundPool loseSoundPool;
    private int winSoundId;
    private int loseSoundId;
    private SubmitEntity submitEntity;
    private AbcHomeworkResultEntity homeworkResult;
    private SubmitPKResultEntity otherPkResult;
    private ABCTimeBookEntity bookEntity;
    /**
     * Rows are built once from the submit results; each row's is_play flag marks the sentence
     * currently playing.
     */
    private List<AbcListEntity> meList = new ArrayList<>();
    private List<AbcListEntity> otherList = new ArrayList<>();
    /**
     * Built on the first submit click and reused on later clicks, so the confirm callback is
     * created only once.
     */
    private AbcSimpleDialog simpleDialog;
    /**
     * Created only in homework mode; otherwise it stays null and onSuccess skips showing it.
     */
    private SuccessDialog successDialog;

    /**
     * The caller supplies the user's result, the opponent's result and the book; each is put as a
     * Serializable extra.
     */
    public static void start(Context context, SubmitEntity submitEntity1, SubmitPKResultEntity otherPkResult, ABCTimeBookEntity abcTimeBookEntity) {
        Intent intent = new Intent(context, AbcPkResultActivity.class);
        intent.putExtra(EXTRA_ME_LIST, submitEntity1);
        intent.putExtra(EXTRA_BOOK_ENTITY, abcTimeBookEntity);
        intent.putExtra(EXTRA_OTHER_LIST, otherPkResult);
        context.startActivity(intent);
    }

    /**
     * 重写这个方法设置横屏
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is requested before the layout is set, and ViewUtils.inject has to run
        // before initComponentEvent because that method uses the injected views straight away.
        super.onCreate(savedInstanceState);
        /**
         * 设置该页面为横屏
         */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_abc_pk_result);
        /**
         * 注解工具 注入控件
         */
        ViewUtils.inject(this);
        /**
         * 初始化组件事件
         */
        initComponentEvent();
        /**
         * 初始化组件值
         */
        initComponentValue();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes any sentence recording that was paused when the screen left the foreground.
        MediaPlayerController.getInstance().resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        MediaPlayerController.getInstance().pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared player is released along with this screen's sound pools and the title bar's
        // sounds, so nothing keeps playing after the page closes.
        MediaPlayerController.getInstance().release();
        if (winSoundPool != null) {
            winSoundPool.release();
        }
        if (loseSoundPool != null) {
            loseSoundPool.release();
        }
        titleBar.releaseSound();
    }

    @Override
    public void initComponentEvent() {
        // All three extras are read without null checks, so this screen expects to be opened
        // through start.
        bookEntity = (ABCTimeBookEntity) getIntent().getSerializableExtra(EXTRA_BOOK_ENTITY);
        submitEntity = (SubmitEntity) getIntent().getSerializableExtra(EXTRA_ME_LIST);
        otherPkResult = (SubmitPKResultEntity) getIntent().getSerializableExtra(EXTRA_OTHER_LIST);
        // A positive homework_id switches on homework mode: the retry and submit buttons become
        // clickable and the success dialog is prepared.
        if (bookEntity.homework_id > 0) {
            againButton.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
            // Both buttons route to onClick, which tells them apart by view id.
            againButton.setOnClickListener(this);
            submitButton.setOnClickListener(this);
            initSuccessDialog();
        } else {
            againButton.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
        }
        initTitleBar();
        // The opponent's avatar string is converted with ImageLoader.toUri, while the user's own
        // avatar_url is passed to setImageURI as it is.
        otherAvatar.setImageURI(ImageLoader.toUri(otherPkResult.be_pk_user_avatar));
        meAvatar.setImageURI(OwnApplicationLike.getUserInfo().avatar_url);
        // An if_win of 1 or 2 takes the win branch; any other value plays the lose animation.
        if (submitEntity.if_win == 1 || submitEntity.if_win == 2) {
            playWinAnimation();
        } else {
            playLoseAnimation();
        }
    }

    /**
     * 初始化顶部标题栏
     */
    private void initTitleBar() {
        titleBar.setBook(bookEntity);
    }

    /**
     * 胜利动画
     */
    private void playWinAnimation() {
        // The pool allows up to 10 streams on the system stream; the effect is loaded
        // asynchronously and its id is kept for play.
        winSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        winSoundId = winSoundPool.load(this, R.raw.youwinmp3, 1);
        // The animation is started only inside the load callback, so the sound can play the moment
        // the animation begins instead of before the sample is ready.
        winSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                winAnimation.setVisibility(View.VISIBLE);
                winAnimation.addAnimatorListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // Plays once at left volume 0.5, right volume 0.7, priority 3, no loop (0)
                        // and normal rate (1).
                        winSoundPool.play(winSoundId, 0.5f, 0.7f, 3, 0, 1);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Hides the overlay after one run so it no longer covers the result lists.
                        winAnimation.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                winAnimation.playAnimation();
            }
        });
    }

    /**
     * 失败动画
     */
    private void playLoseAnimation() {
        // Mirrors the win path with the lose sound and animation; see playWinAnimation for the
        // load-then-play order.
        loseSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        loseSoundId = loseSoundPool.load(this, R.raw.youlosemp3, 1);
        loseSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                loseAnimation.setVisibility(View.VISIBLE);
                loseAnimation.addAnimatorListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        loseSoundPool.play(loseSoundId, 0.5f, 0.7f, 3, 0, 1);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        loseAnimation.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                loseAnimation.playAnimation();
            }
        });
    }

    @Override
    public void initComponentValue() {
        initMeList();
        initOtherList();
        // The arcs run from 0 to 100 and the stored scores are divided by 100; for example, a
        // stored 8500 shows as 85.
        meProgressBar.setMaxValues(100);
        meProgressBar.setCurrentValues(submitEntity.score / 100);
        otherProgressBar.setMaxValues(100);
        otherProgressBar.setCurrentValues(otherPkResult.score / 100);

    }

    private void initMeList() {
        // Sentence i is paired with book page i for its text, so book_pages needs at least as many
        // entries as sentence_result.
        for (int i = 0; i < submitEntity.sentence_result.size(); i++) {
            AbcListEntity abcListEntity = new AbcListEntity();
            abcListEntity.comment = bookEntity.book_pages.get(i).page_content;
            abcListEntity.audio_url = submitEntity.sentence_result.get(i).audio_url;
            abcListEntity.score = submitEntity.sentence_result.get(i).score / 100;
            meList.add(abcListEntity);
        }

        meAdapter = new PkResultAdapter(this, meList);
        meResultList.setLayoutManager(new LinearLayoutManager(this));
        meResultList.setAdapter(meAdapter);
        // A click stops the highlight on every row of both lists, refreshes both adapters, then
        // marks the tapped row and selects its state icon directly so the change shows at once.
        meAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final BaseQuickAdapter adapter, View view, final int position) {
                for (int i = 0; i < meList.size(); i++) {
                    meList.get(i).is_play = 0;
                }
                for (int i = 0; i < otherList.size(); i++) {
                    otherList.get(i).is_play = 0;
                }
                meAdapter.notifyDataSetChanged();
                otherAdapter.notifyDataSetChanged();
                // is_play is set after the refresh calls, so the flag the adapter will read on its
                // next bind is the new one.
                meList.get(position).is_play = 1;
                adapter.getViewByPosition(meResultList, position, R.id.iv_state).setSelected(true);
                // The user's rows always stream the online recording; the completion listener
                // clears the row's flag and its icon.
                MediaPlayerController.getInstance().playStream(meList.get(position).audio_url,
                        new PlaybackController.PlayCompleteListener() {
                            @Override
                            public void onComplete() {
                                meList.get(position).is_play = 0;
                                // The row may have scrolled off screen before playback ends, in
                                // which case getViewByPosition returns null and only the flag is
                                // reset.
                                if (adapter.getViewByPosition(meResultList, position, R.id.iv_state) != null) {
                                    adapter.getViewByPosition(meResultList, position, R.id.iv_state).setSelected(false);
                                }
                            }
                        }, 0);
            }
        });
    }

    private void initOtherList() {
        // The local audio folder comes from the path of the book zip's first mp3 entry, trimmed by
        // CommonUtils.stripFromLast at the last "/".
        String booksItemPath = CommonUtils.stripFromLast(new ABCTimeBookWrapper(bookEntity).getZipFile().mp3.get(0).path, "/");
        for (int i = 0; i < otherPkResult.sentence_result.size(); i++) {
            AbcListEntity abcListEntity = new AbcListEntity();
            abcListEntity.comment = bookEntity.book_pages.get(i).page_content;
            abcListEntity.audio_url = otherPkResult.sentence_result.get(i).audio_url;
            // The local fallback file for sentence i is that folder plus "/p" and i + 1; for
            // example, row 0 maps to folder + "/p1.mp3".
            abcListEntity.audio_url_local = booksItemPath + "/p" + (i + 1) + ".mp3";
            // Scores are scaled the same way as the arcs; a stored 9200 becomes 92.
            abcListEntity.score = otherPkResult.sentence_result.get(i).score / 100;
            otherList.add(abcListEntity);
        }

        otherAdapter = new PkResultAdapter(this, otherList);
        otherResultList.setLayoutManager(new LinearLayoutManager(this));
        otherResultList.setAdapter(otherAdapter);
        // Same reset-and-highlight steps as the user's list, but playback can fall back to a local
        // file.
        otherAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final BaseQuickAdapter adapter, View view, final int position) {
                for (int i = 0; i < meList.size(); i++) {
                    meList.get(i).is_play = 0;
                }
                for (int i = 0; i < otherList.size(); i++) {
                    otherList.get(i).is_play = 0;
                }
                meAdapter.notifyDataSetChanged();
                otherAdapter.notifyDataSetChanged();
                otherList.get(position).is_play = 1;
                adapter.getViewByPosition(otherResultList, position, R.id.iv_state).setSelected(true);

                // An empty or null online URL counts as no recording, and TextUtils.isEmpty sends
                // it to the local book audio.
                if (!TextUtils.isEmpty(otherList.get(position).audio_url)) {
                    MediaPlayerController.getInstance().playStream(otherList.get(position).audio_url,
                            new PlaybackController.PlayCompleteListener() {
                                @Override
                                public void onComplete() {
                                    otherList.get(position).is_play = 0;
                                    if (adapter.getViewByPosition(otherResultList, position, R.id.iv_state) != null) {
                                        adapter.getViewByPosition(otherResultList, position, R.id.iv_state).setSelected(false);
                                    }
                                }
                            }, 0);
                } else {
                    // 没有在线录音时播放本地音频
                    MediaPlayerController.getInstance().playFile(otherList.get(position).audio_url_local,
                            new PlaybackController.PlayCompleteListener() {
                                @Override
                                public void onComplete() {
                                    otherList.get(position).is_play = 0;
                                    if (adapter.getViewByPosition(otherResultList, position, R.id.iv_state) != null) {
                                        adapter.getViewByPosition(otherResultList, position, R.id.iv_state).setSelected(false);
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View view) {
        // Dispatches the clicks registered in initComponentEvent, plus iv_back, which simply
        // closes the page.
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.pk_sentence_again:
                // Goes back to PK preparation with argument 2 and closes this screen so the old
                // result does not stay on the back stack.
                PkPrepareActivity.startWithAgainSelect(this, bookEntity, 2);
                finish();
                break;
            case R.id.submit_pk_sentence:
                // Reuses the confirm dialog built on an earlier click.
                if (simpleDialog != null) {
                    simpleDialog.showDialog(this);
                } else {
                    simpleDialog = new AbcSimpleDialog.Builder()
                            .setContent("作业只能提交一次，提交之后无法进行更改？")
                            .setLeft("再想想")
                            .setRight("确认提交")
                            .setCallback(new AbcSimpleDialog.ClickCallback() {
                                @Override
                                public void onResult(int index) {
                                    // Only index 1 submits; any other index just lets the dialog
                                    // close without a request.
                                    if (index == 1) {
                                        // The loading dialog opened here is hidden in onSuccess or
                                        // onFailure, whichever the request reaches.
                                        showLoadingDialog();
                                        // The request body mixes book fields (homework id, item
                                        // type, spend time) with the user's PK result (record id,
                                        // raw unscaled score, book id); type is fixed at 5.
                                        homeworkResult = new AbcHomeworkResultEntity();
                                        homeworkResult.homework_id = bookEntity.homework_id;
                                        homeworkResult.homework_item_type = bookEntity.homework_item_type;
                                        homeworkResult.record_id = submitEntity.pk_record_id;
                                        homeworkResult.score = submitEntity.score;
                                        homeworkResult.book_id = submitEntity.book_id;
                                        homeworkResult.spend_time = bookEntity.spend_time;
                                        homeworkResult.type = 5;
                                        execute(RequestFactory.create(ApiRegistry.ABC_PK_HOMEWORK_REQUEST, homeworkResult), AbcPkResultActivity.this);
                                        // The submit event is saved as soon as the request is
                                        // sent, without waiting for the server's answer.
                                        OssUploadHelper.saveEvent(new OssEventEntity(OssEvent.PK_SENTENCE_SUBMIT,
                                                bookEntity.homework_id > 0 ? "0" : "1",
                                                bookEntity.id + "",
                                                bookEntity.book_name,
                                                submitEntity.if_win + "",
                                                null,
                                                bookEntity.id + "",
                                                bookEntity.cat_name,
                                                bookEntity.scene));
                                    }
                                }
                            })
                            .build();
                    // First-time path: the dialog is built above, then shown.
                    simpleDialog.showDialog(this);
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // Hidden first so the spinner closes whether the response succeeded or not.
        hideLoadingDialog();
        // A response that arrives but reports failure shows its message instead of the success
        // dialog.
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.ABC_PK_HOMEWORK_REQUEST:
                    // Posts sync and share events so that EventBus subscribers elsewhere can react
                    // to the submitted homework.
                    EventBus.getDefault().post(new SyncEvent());
                    EventBus.getDefault().post(new ShareEvent());
                    // The null check covers non-homework mode, where initSuccessDialog never ran.
                    if (successDialog != null) {
                        successDialog.showDialog(this);
                    }
                    break;
            }
        } else {
            toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String failureMessage) {
        // Network-level failures close the spinner and show the message, and the page stays open
        // so the user can try again.
        hideLoadingDialog();
        toast(failureMessage);
    }

    /**
     * 初始化完成的对话框
     */
    private void initSuccessDialog() {
        successDialog = new SuccessDialog();
        successDialog.setMessage("提交成功");
        // It cannot be cancelled, so it closes only through its own dismiss path, and that path
        // finishes the activity.
        successDialog.setCancelable(false);
        successDialog.setOnSuccessDismissListener(new SuccessDialog.OnSuccessDismissListener() {
            @Override
            public void onSuccessDismiss() {
                finish();
            }
        });
    }
}
