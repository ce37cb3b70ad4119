/*
 * Shows one reading book's details and gates its read, practice, quiz and pk activities behind a
 * download-and-unzip step. The intent carries either a book id or a homework item, and the book is
 * looked up in a local cache. A cached book is drawn at once while a book-info request refreshes
 * it; otherwise a loading request fetches it, and the homework path then also fetches that
 * homework's scores before drawing. The `state` field moves from NONE to DOWNLOADING to UNZIPPING
 * to READY through the download callbacks and a background unzip, and `refreshState` redraws the
 * start button, the progress ring and, once READY, the score tiles. A tile click either opens that
 * activity or, for a finished homework item, requests a report whose response opens a result
 * screen.
 */
package com.pelbelor.fep.aphone.activity.abctime;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.api.ScoreResultEntity;
import com.pelbelor.fep.aphone.dao.AbcTimeBookDao;
import com.pelbelor.fep.aphone.entity.HomeworkItemCommonEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeQuizAnswerEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeQuizEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeQuizResultEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeReadResultEntity;
import com.pelbelor.fep.aphone.entity.abctime.AbcHomeworkResultEntity;
import com.pelbelor.fep.aphone.entity.oss.OssEvent;
import com.pelbelor.fep.aphone.entity.oss.OssEventEntity;
import com.pelbelor.fep.aphone.event.ShareEvent;
import com.pelbelor.fep.aphone.event.SyncEvent;
import com.pelbelor.fep.aphone.ui.normal.RoundProgressBar;
import com.pelbelor.fep.aphone.util.DownloadTask;
import com.pelbelor.fep.aphone.util.OssUploadHelper;
import com.pelbelor.fep.aphone.util.abctime.ABCTimeBookWrapper;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * Implements both download callbacks and request callbacks, so the two `onSuccess` overloads
 * differ: the no-argument one means the zip finished downloading, and the two-argument one is a
 * network response.
 */
public class ABCTimeBookInfoActivity extends BaseActivity implements DownloadTask.DownloadListener, RequestCallback {

    private static final String TAG = "ABCTimeBookInfoActivity";

    /**
     * Holds an int book id; `initComponentValue` takes the book-id path only when this is greater
     * than 0, and otherwise reads `EXTRA_HOMEWORK`.
     */
    public static final String EXTRA_BOOK = "BOOK";
    /**
     * Holds a serializable homework item; `loadHomeworkBook` takes the book id from it and copies
     * its homework fields onto the book.
     */
    public static final String EXTRA_HOMEWORK = "HOMEWORK";
    
    /**
     * Download lifecycle values kept in `state`; only `STATE_READY` reveals the right-hand
     * activity tiles, and only NONE and READY react to the start button.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_UNZIPPING = 2;
    public static final int STATE_READY = 3;

    /**
     * The id must be positive; 0 would send `initComponentValue` down the homework path, which
     * expects `EXTRA_HOMEWORK` to be present.
     */
    public static void startByBookId(Context context, int bookId) {
        Intent intent = new Intent(context, ABCTimeBookInfoActivity.class);
        intent.putExtra(EXTRA_BOOK, bookId);
        context.startActivity(intent);
    }

    public static void startByHomework(Context context, HomeworkItemCommonEntity homework) {
        Intent intent = new Intent(context, ABCTimeBookInfoActivity.class);
        intent.putExtra(EXTRA_HOMEWORK, homework);
        context.startActivity(intent);
    }

    @ViewInject(R.id.rl_bg)
    RelativeLayout rootLayout;
    @ViewInject(R.id.iv_back)
    ImageView backButton;
    @ViewInject(R.id.sdv_image)
    SimpleDraweeView coverImage;
    @ViewInject(R.id.tv_name)
    TextView nameText;
    @ViewInject(R.id.tv_title)
    TextView titleText;
    @ViewInject(R.id.tv_level)
    TextView levelText;
    @ViewInject(R.id.tv_time)
    TextView timeText;
    @ViewInject(R.id.tv_word)
    TextView wordText;
    @ViewInject(R.id.tv_theme)
    TextView themeText;
    @ViewInject(R.id.tv_start)
    TextView startText;
    @ViewInject(R.id.tv_finish_num)
    TextView finishNumText;
    @ViewInject(R.id.tv_progress)
    TextView progressText;
    @ViewInject(R.id.rpb_download)
    RoundProgressBar downloadProgressBar;
    @ViewInject(R.id.ll_right)
    LinearLayout rightLayout;

    @ViewInject(R.id.iv_pk)
    ImageView pkImage;
    @ViewInject(R.id.lav_read)
    LottieAnimationView readAnimView;
    @ViewInject(R.id.lav_practice)
    LottieAnimationView practiceAnimView;
    @ViewInject(R.id.lav_quiz)
    LottieAnimationView quizAnimView;
    @ViewInject(R.id.lav_pk)
    LottieAnimationView pkAnimView;

    @ViewInject(R.id.tv_read_score)
    TextView readScoreText;
    @ViewInject(R.id.tv_practice_score)
    TextView practiceScoreText;
    @ViewInject(R.id.tv_quiz_score)
    TextView quizScoreText;
    @ViewInject(R.id.tv_pk_score)
    TextView pkScoreText;

    @ViewInject(R.id.fl_read)
    FrameLayout readFrame;
    @ViewInject(R.id.fl_practice)
    FrameLayout practiceFrame;
    @ViewInject(R.id.fl_quiz)
    FrameLayout quizFrame;
    @ViewInject(R.id.fl_pk)
    FrameLayout pkFrame;

    /**
     * Written on the main thread and also by the unzip thread started in `onSuccess()`; the redraw
     * after unzipping is posted back through `handler`.
     */
    private int state = STATE_NONE;
    private int bookId = 0;
    private ABCTimeBookEntity book;
    /**
     * Rebuilt in `initBookViews` each time `book` is replaced, so it always wraps the current book
     * object.
     */
    private ABCTimeBookWrapper bookUnzipper;
    /**
     * Non-null only on the homework path; in the book-info response its presence decides between
     * drawing at once and first requesting homework scores.
     */
    private HomeworkItemCommonEntity homework;
    /**
     * Local book store; a fresh server copy is saved to it only on the non-homework path.
     */
    private AbcTimeBookDao bookCache = AbcTimeBookDao.getInstance();

    /**
     * Set by the `update*Score` methods when a tile is shown or hidden; `updateAnimations` and
     * `performAutoStart` read them so they never pick a hidden tile.
     */
    private boolean readAvailable;
    private boolean practiceAvailable;
    private boolean quizAvailable;
    private boolean pkAvailable;

    /**
     * Plays the back-button click sound; it is released in `onDestroy`.
     */
    private SoundPool soundPool;
    private int clickSoundId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to landscape, fullscreen and always-on before the layout is inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.activity_book_info);
        // Views must be injected before `initComponentEvent` and `initComponentValue` touch them.
        // Registering here is what delivers `onEventMainThread(ShareEvent)`, and it is paired with
        // `unregister` in `onDestroy`.
        ViewUtils.inject(this);
        EventBus.getDefault().register(this);

        initComponentEvent();
        initComponentValue();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Only books opened through homework carry `homework_id > 0`, so only those end the upload
        // session that their click events were saved into.
        if (book != null && book.homework_id > 0) {
            OssUploadHelper.finishSession();
        }
        if (soundPool != null) {
            soundPool.release();
        }
    }
    

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        startText.setOnClickListener(this);
        readFrame.setOnClickListener(this);
        practiceFrame.setOnClickListener(this);
        quizFrame.setOnClickListener(this);
        pkFrame.setOnClickListener(this);
    }


    @Override
    public void initComponentValue() {
        // Defaults to 0 when the extra is absent, which selects the homework path below.
        bookId = getIntent().getIntExtra(EXTRA_BOOK, 0);
        initSoundPool();
        if (bookId > 0) {
            loadBook();
        } else {
            loadHomeworkBook();
        }
    }

    private void initSoundPool() {
        // Allows up to 10 simultaneous streams on the system stream. `load` returns an id at once,
        // and that id is used by `play` in `onClick`.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        clickSoundId = soundPool.load(context, R.raw.back, 1);
    }

    /**
     * Copies the homework id, item type and spend time onto the book so that later report requests
     * and event flags treat it as homework. A cached book is drawn at once and refreshed through
     * `execute` without a blocking dialog. A missing book waits behind a stoppable loading dialog,
     * and the response then chains into the score request.
     */
    private void loadHomeworkBook() {
        homework = (HomeworkItemCommonEntity) getIntent().getSerializableExtra(EXTRA_HOMEWORK);
        bookId = homework.abcBookId;
        book = bookCache.findBookById(bookId);
        if (book == null) {
            executeLoadingCanStop(RequestFactory.create(ApiRegistry.GET_BOOK_INFO_REQUEST, bookId), this);
        } else {
            book.homework_id = homework.homeworkId;
            book.homework_item_type = homework.itemTypeId;
            book.spend_time = homework.spendTime;
            initBookViews();
            execute(RequestFactory.create(ApiRegistry.GET_BOOK_INFO_REQUEST, bookId), this);
        }
    }

    /**
     * Same cache-then-refresh pattern as the homework path, without homework fields; here the
     * response is drawn directly and saved to the cache.
     */
    private void loadBook() {
        book = bookCache.findBookById(bookId);
        if (book == null) {
            executeLoadingCanStop(RequestFactory.create(ApiRegistry.GET_BOOK_INFO_REQUEST, bookId), this);
        } else {
            initBookViews();
            execute(RequestFactory.create(ApiRegistry.GET_BOOK_INFO_REQUEST, bookId), this);
        }
    }

    /**
     * If the wrapper finds the book already unzipped, the state jumps straight to READY so no
     * download is offered; otherwise `state` keeps its current value. Book text and cover are
     * bound before `refreshState`, which may reveal the score tiles.
     */
    private void initBookViews() {
        bookUnzipper = new ABCTimeBookWrapper(book);
        if (bookUnzipper.isUnzipped()) {
            state = STATE_READY;
        }
        loadCover();
        initProgressBar();
        refreshState(0);
        setSceneBackground();
    }

    private void setSceneBackground() {
        // Matches case-insensitively, for example "Nature" gives the nature background. Any
        // unlisted scene falls to the advance background, and `scene` must be non-null for
        // `toLowerCase`.
        switch (book.scene.toLowerCase()) {
            case "people":
                rootLayout.setBackgroundResource(R.drawable.bg_quiz_people);
                break;
            case "nature":
                rootLayout.setBackgroundResource(R.drawable.bg_quiz_nature);
                break;
            case "exploration":
                rootLayout.setBackgroundResource(R.drawable.bg_quiz_exploration);
                break;
            case "life":
                rootLayout.setBackgroundResource(R.drawable.bg_quiz_life);
                break;
            case "stories":
                rootLayout.setBackgroundResource(R.drawable.bg_quiz_stories);
                break;
            case "science":
                rootLayout.setBackgroundResource(R.drawable.bg_quiz_science);
                break;
            default:
                rootLayout.setBackgroundResource(R.drawable.bg_quiz_advance);
                break;
        }
    }

    private void initProgressBar() {
        // A maximum of 100 lets the percent values from `onProgress` map directly onto the ring.
        downloadProgressBar.setMax(100);
    }

    /**
     * `progress` matters only in DOWNLOADING; every other caller passes 0, because the other
     * states draw fixed values.
     */
    private void refreshState(int progress) {
        updateStartButton();
        refreshProgressView(progress);
        if (state == STATE_READY) {   // can start
            showReadyViews();
        }
    }

    /**
     * NONE shows 0% but leaves the ring untouched. UNZIPPING replaces the percentage with an
     * unzipping label and fills the ring.
     */
    private void refreshProgressView(int progress) {
        switch (state) {
            case STATE_NONE:
                setProgressText(0);
                break;
            case STATE_DOWNLOADING:
                downloadProgressBar.setProgress(progress);
                setProgressText(progress);
                break;
            case STATE_UNZIPPING:
                progressText.setText("解压中");
                downloadProgressBar.setProgress(100);
                break;
            case STATE_READY:
                setProgressText(100);
                downloadProgressBar.setProgress(100);
                break;
            default:
                break;
        }
    }

    private void setProgressText(int progress) {
        progressText.setText(progress + "%");
    }

    /**
     * DOWNLOADING and UNZIPPING share the Loading label; `onStartClicked` ignores clicks in both
     * states.
     */
    private void updateStartButton() {
        switch (state) {
            case STATE_NONE:
                startText.setText("Download");
                break;
            case STATE_DOWNLOADING:
            case STATE_UNZIPPING:
                startText.setText("Loading");
                break;
            case STATE_READY:
                startText.setText("START");
                break;
            default:
                break;
        }
    }

    /**
     * Tiles are refreshed before animations because `updateAnimations` depends on the availability
     * flags these calls set.
     */
    private void showReadyViews() {
        if (state == STATE_READY) {
            rightLayout.setVisibility(View.VISIBLE);
            updateReadScore();
            updatePracticeScore();
            updateQuizScore();
            updatePkScore();
            updateAnimations();
        }
    }

    /**
     * The read tile is always shown and available. Scores are stored in hundredths, and any
     * negative value means not done: 8750 becomes 87 via integer division, and 0 still counts as
     * done and shows 0.
     */
    private void updateReadScore() {
        readFrame.setVisibility(View.VISIBLE);
        readAvailable = true;
        if (book.read_score_max > -1) {
            readScoreText.setTextColor(ContextCompat.getColor(this, R.color.abc_title_yellow));
            readScoreText.setText(String.valueOf(book.read_score_max / 100) + "分");
        } else {
            readScoreText.setTextColor(ContextCompat.getColor(this, com.velvalix.booksdk.R.color.white));
            readScoreText.setText("待完成");
        }
    }

    /**
     * An `oral_status` of 0 hides the practice tile; otherwise it uses the same hundredths display
     * as reading.
     */
    private void updatePracticeScore() {
        if (book.oral_status == 0) {
            practiceFrame.setVisibility(View.GONE);
            practiceAvailable = false;
        } else {
            practiceFrame.setVisibility(View.VISIBLE);
            practiceAvailable = true;
            if (book.practice_score_max > -1) {
                practiceScoreText.setTextColor(ContextCompat.getColor(this, R.color.abc_title_yellow));
                practiceScoreText.setText(String.valueOf(book.practice_score_max / 100) + "分");
            } else {
                practiceScoreText.setTextColor(ContextCompat.getColor(this, com.velvalix.booksdk.R.color.white));
                practiceScoreText.setText("待完成");
            }
        }
    }

    /**
     * Hidden when the book has no quiz list or an empty one.
     */
    private void updateQuizScore() {
        if (book.quiz == null || book.quiz.isEmpty()) {
            quizFrame.setVisibility(View.GONE);
            quizAvailable = false;
        } else {
            quizFrame.setVisibility(View.VISIBLE);
            quizAvailable = true;
            if (book.quiz_score_max > -1) {
                quizScoreText.setTextColor(ContextCompat.getColor(this, R.color.abc_title_yellow));
                quizScoreText.setText(String.valueOf(book.quiz_score_max / 100) + "分");
            } else {
                quizScoreText.setTextColor(ContextCompat.getColor(this, com.velvalix.booksdk.R.color.white));
                quizScoreText.setText("待完成");
            }
        }
    }

    /**
     * Hidden only when oral practice is off and there is no topic quiz. With a topic quiz, both
     * word and sentence pk scores must exist and their average is shown: 9000 and 8000 give 17000
     * / 200 = 85. Without one, only the sentence score counts and the alternate pk image is used.
     */
    private void updatePkScore() {
        if (book.oral_status == 0 && (book.topic_quiz == null || book.topic_quiz.isEmpty())) {
            pkFrame.setVisibility(View.GONE);
            pkAvailable = false;
        } else {
            pkFrame.setVisibility(View.VISIBLE);
            pkAvailable = true;
            if (book.topic_quiz != null && book.topic_quiz.size() > 0) {
                pkImage.setImageResource(R.drawable.btn_pk);
                if (book.sentence_pk_score_max < 0 || book.word_pk_score_max < 0) {
                    pkScoreText.setTextColor(ContextCompat.getColor(this, com.velvalix.booksdk.R.color.white));
                    pkScoreText.setText("待完成");
                } else {
                    pkScoreText.setTextColor(ContextCompat.getColor(this, R.color.abc_title_yellow));
                    pkScoreText.setText(String.valueOf((book.sentence_pk_score_max + book.word_pk_score_max) / 200) + "分");
                }
            } else {
                pkImage.setImageResource(R.drawable.btn_pk_s);
                if (book.sentence_pk_score_max < 0) {
                    pkScoreText.setTextColor(ContextCompat.getColor(this, com.velvalix.booksdk.R.color.white));
                    pkScoreText.setText("待完成");
                } else {
                    pkScoreText.setTextColor(ContextCompat.getColor(this, R.color.abc_title_yellow));
                    pkScoreText.setText(String.valueOf(book.sentence_pk_score_max / 100) + "分");
                }
            }
        }
    }

    /**
     * Stops and hides all four animations, then plays only the first unfinished available tile in
     * the order read, practice, quiz, pk. This matches the order `performAutoStart` uses.
     */
    private void updateAnimations() {
        readAnimView.cancelAnimation();
        readAnimView.setVisibility(View.GONE);
        practiceAnimView.cancelAnimation();
        practiceAnimView.setVisibility(View.GONE);
        quizAnimView.cancelAnimation();
        quizAnimView.setVisibility(View.GONE);
        pkAnimView.cancelAnimation();
        pkAnimView.setVisibility(View.GONE);
        if (book.read_score_max < 0 && readAvailable) {
            readAnimView.setVisibility(View.VISIBLE);
            readAnimView.playAnimation();
        } else if (book.practice_score_max < 0 && practiceAvailable) {
            practiceAnimView.setVisibility(View.VISIBLE);
            practiceAnimView.playAnimation();
        } else if (book.quiz_score_max < 0 && quizAvailable) {
            quizAnimView.setVisibility(View.VISIBLE);
            quizAnimView.playAnimation();
        } else if ((book.sentence_pk_score_max < 0 || book.word_pk_score_max < 0) && pkAvailable) {
            pkAnimView.setVisibility(View.VISIBLE);
            pkAnimView.playAnimation();
        }
    }


    private void loadCover() {
        coverImage.setImageURI(ImageLoader.toUri(book.pic));
        bindBookInfo();
    }

    private void bindBookInfo() {
        nameText.setText("Written by " + book.author + "\nIllustrated by " + book.illustrator);
        levelText.setText("Level: " + book.cat_name);
        // Pluralises by value: a read_time of 1 gives "1 min", and 3 gives "3 mins".
        timeText.setText("Time: " + book.read_time + " min" + (book.read_time > 1 ? "s" : ""));
        wordText.setText("Word: " + book.words_num);
        themeText.setText("Theme: " + book.scene);
        titleText.setText(book.book_name);
        showReadCount();
    }

    /**
     * The span runs from index 2, right after the two-character prefix, up to the index of the
     * closing character, so only the number is coloured. For example, read_num 42 gives "已读42人"
     * with "42" red.
     */
    private void showReadCount() {
        String text = "已读" + book.read_num + "人";
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(Color.parseColor("#ba3d3d")), 2, text.indexOf("人"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        finishNumText.setText(span);
    }

    /**
     * Builds a one-file list of type 5 that points at the book's zip. `DownloadTask` reports back
     * through this activity's `onPrepare`, `onProgress`, `onSuccess`, `onCancel` and `onFailure`.
     */
    private void downloadBook() {
        List<ResourceFileEn> fileList = new ArrayList<>();
        ResourceFileEn phonicsFile = new ResourceFileEn();
        phonicsFile.id = book.id;
        phonicsFile.type = 5;
        phonicsFile.url = book.zip_file;
        fileList.add(phonicsFile);
        DownloadTask downloadTask = new DownloadTask(bookId, this, fileList, this);
        downloadTask.startDownload();
    }

    @Override
    public void onClick(View view) {
        // Back plays the click sound before finishing. The tile cases each save a click event
        // whose second argument is "0" for homework books and "1" otherwise.
        switch (view.getId()) {
            case R.id.iv_back:
                soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
                finish();
                break;
            case R.id.tv_start:
                onStartClicked();
                break;
            case R.id.fl_read:
                OssUploadHelper.saveEvent(new OssEventEntity(OssEvent.CLICK_READ, (book.homework_id > 0 ? "0" : "1"),
                        String.valueOf(book.id), book.book_name, null, null, String.valueOf(book.cid), book.cat_name, book.scene));
                openRead();
                break;
            case R.id.fl_practice:
                OssUploadHelper.saveEvent(new OssEventEntity(OssEvent.CLICK_PRACTICE, (book.homework_id > 0 ? "0" : "1"),
                        String.valueOf(book.id), book.book_name, null, null, String.valueOf(book.cid), book.cat_name, book.scene));
                openPractice();
                break;
            case R.id.fl_quiz:
                OssUploadHelper.saveEvent(new OssEventEntity(OssEvent.CLICK_QUIZ, (book.homework_id > 0 ? "0" : "1"),
                        String.valueOf(book.id), book.book_name, null, null, String.valueOf(book.cid), book.cat_name, book.scene));
                openQuiz();
                break;
            case R.id.fl_pk:
                OssUploadHelper.saveEvent(new OssEventEntity(OssEvent.CLICK_PK, (book.homework_id > 0 ? "0" : "1"),
                        String.valueOf(book.id), book.book_name, null, null, String.valueOf(book.cid), book.cat_name, book.scene));
                // Pk always opens the prepare screen and has no homework report branch.
                PkPrepareActivity.start(context, book);
                break;
            default:
                break;
        }
    }

    /**
     * Free reading, or a homework book not yet read, opens the reader. A homework book that
     * already has a score requests its sentence report, and `onSuccess(Request, Response)` opens
     * the result screen from that response.
     */
    private void openRead() {
        if (book.homework_id == 0) {
            ABCTimeReadActivity.start(this, book);
        } else if (book.read_score_max < 0) {
            ABCTimeReadActivity.start(this, book);
        } else {
            executeLoadingCanStop(RequestFactory.create(ApiRegistry.ABC_SENTENCE_REPORT_REQUEST2, book.id, book.homework_id, book.homework_item_type), this);
        }
    }

    /**
     * Same rule as reading, using the quiz score; a finished homework quiz fetches a quiz report
     * that is merged into `book.quiz` on arrival.
     */
    private void openQuiz() {
        if (book.homework_id == 0) {
            ABCTimeQuizActivity.start(context, book);
        } else if (book.quiz_score_max < 0) {
            ABCTimeQuizActivity.start(context, book);
        } else {
            executeLoadingCanStop(RequestFactory.create(ApiRegistry.ABC_QUIZ_REPORT_REQUEST, book.id, book.homework_id, book.homework_item_type), this);
        }
    }

    /**
     * Same rule as reading, using the practice score; the report uses the sentence-report request
     * with an extra trailing argument of 2, and its response opens the practice report screen.
     */
    private void openPractice() {
        if (book.homework_id == 0) {
            AbcPracticeActivity.start(this, book);
        } else if (book.practice_score_max < 0) {
            AbcPracticeActivity.start(context, book);
        } else {
            executeLoadingCanStop(RequestFactory.create(ApiRegistry.ABC_SENTENCE_REPORT_REQUEST,
                    book.id, book.homework_id, book.homework_item_type, 2), this);
        }
    }

    /**
     * Returns early while no book has been loaded yet. NONE logs both a start event and a download
     * event before downloading, READY logs only start, and the in-progress states do nothing.
     */
    private void onStartClicked() {
        if (book == null) {
            return;
        }
        switch (state) {
            case STATE_NONE:
                OssUploadHelper.saveEvent(new OssEventEntity(OssEvent.CLICK_START, (book.homework_id > 0 ? "0" : "1"),
                        String.valueOf(book.id), book.book_name, null, null, String.valueOf(book.cid), book.cat_name, book.scene));
                OssUploadHelper.saveEvent(new OssEventEntity(OssEvent.CLICK_DOWNLOAD, (book.homework_id > 0 ? "0" : "1"),
                        String.valueOf(book.id), book.book_name, null, null, String.valueOf(book.cid), book.cat_name, book.scene));
                downloadBook();
                break;
            case STATE_READY:
                OssUploadHelper.saveEvent(new OssEventEntity(OssEvent.CLICK_START, (book.homework_id > 0 ? "0" : "1"),
                        String.valueOf(book.id), book.book_name, null, null, String.valueOf(book.cid), book.cat_name, book.scene));
                performAutoStart();
                break;
            default:
                break;
        }
        updateStartButton();
    }

    /**
     * Clicks the first unfinished available tile so its click handler logs the event and routes
     * it. When everything is done it falls back to reading, which is always visible.
     */
    private void performAutoStart() {
        if (book.read_score_max < 0 && readAvailable) {
            readFrame.performClick();
        } else if (book.practice_score_max < 0 && practiceAvailable) {
            practiceFrame.performClick();
        } else if (book.quiz_score_max < 0 && quizAvailable) {
            quizFrame.performClick();
        } else if ((book.sentence_pk_score_max < 0 || book.word_pk_score_max < 0) && pkAvailable) {
            pkFrame.performClick();
        } else {
            readFrame.performClick();
        }
    }

    /**
     * After a share, silently reloads the book info and tells other screens to sync through
     * `SyncEvent`. On the homework path that reload chains into the score request again.
     */
    public void onEventMainThread(ShareEvent event) {
        if (event != null) {
            execute(RequestFactory.create(ApiRegistry.GET_BOOK_INFO_REQUEST, bookId), this);
            EventBus.getDefault().post(new SyncEvent());
        }
    }

    @Override
    public void onProgress(int percent) {
        refreshState(percent);
    }

    @Override
    public void onPrepare() {
        state = STATE_DOWNLOADING;
        refreshState(0);
    }

    @Override
    public void onSuccess() {
        // Shows the unzipping view first, then unzips off the main thread. The result sets READY
        // or falls back to NONE so the button offers Download again, and the redraw is posted to
        // the main thread through `handler`.
        state = STATE_UNZIPPING;
        refreshState(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bookUnzipper.unzip()) {
                    state = STATE_READY;
                } else {
                    toast("解压失败！请重试");
                    state = STATE_NONE;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshState(0);
                    }
                });
            }
        }).start();
    }

    /**
     * Resets to NONE so the button reads Download again and another attempt can start.
     */
    public void onCancel() {
        toast("取消下载");
        state = STATE_NONE;
        refreshState(0);
    }

    @Override
    public void onFailure() {
        toast("下载失败");
        state = STATE_NONE;
        refreshState(0);
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // Dismisses the dialog for every response, including those sent with plain `execute`,
        // before branching on the request type.
        hideLoadingDialog();
        if (response.isSuccess()) {
            switch (request.getType()) {
                // 测验结果
                case ApiRegistry.ABC_QUIZ_REPORT_REQUEST:
                    ABCTimeQuizResultEntity quizResultEntity = (ABCTimeQuizResultEntity) response.getData();
                    if (quizResultEntity != null) {
                        // merge result into book quiz entity
                        for (ABCTimeQuizAnswerEntity quizAnswer : quizResultEntity.user_answer) {
                            for (ABCTimeQuizEntity quizEntity : book.quiz) {
                                if (quizEntity.id == quizAnswer.quiz_id) {
                                    quizEntity.result_arrow_id = quizAnswer.user_answer;
                                    quizEntity.user_answer = quizAnswer;
                                    break;
                                }
                            }
                        }
                        ABCTimeQuizResultActivity.start(context, book, quizResultEntity);
                    }
                    break;
                // home work 阅读结果数据
                case ApiRegistry.ABC_SENTENCE_REPORT_REQUEST2:
                    ABCTimeReadResultEntity usageEntity = (ABCTimeReadResultEntity) response.getData();
                    // Page numbers are copied by position, so result i gets page i's number; this
                    // happens only when there are no more results than pages. The result screen
                    // opens even when nothing was copied.
                    if (usageEntity != null && usageEntity.sentence_result != null && usageEntity.sentence_result.size() <= book.book_pages.size()) {
                        for (int i = 0; i < usageEntity.sentence_result.size(); i++) {
                            usageEntity.sentence_result.get(i).page_no = book.book_pages.get(i).page_no;
                        }
                    }
                    ABCTimeReadResultActivity.start(context, book, usageEntity);
                    break;
                case ApiRegistry.GET_BOOK_INFO_REQUEST:   // 课外书
                    // Replaces the cached copy with the server copy. Without homework it is drawn
                    // and saved. With homework, drawing waits until the score request returns, and
                    // the homework copy is not saved to the cache.
                    book = (ABCTimeBookEntity) response.getData();
                    if (book != null) {
                        if (homework == null) {
                            initBookViews();
                            bookCache.saveEntity(book);
                        } else {
                            book.homework_id = homework.homeworkId;
                            book.homework_item_type = homework.itemTypeId;
                            book.spend_time = homework.spendTime;
                            executeLoadingCanStop(RequestFactory.create(ApiRegistry.GET_HOMEWORK_ABC_BOOK_REPORT_REQUEST, book.id, book.homework_id, book.homework_item_type), this);
                        }
                    } else {
                        Log.e(TAG, "bookEntity should not be null!");
                    }
                    break;
                case ApiRegistry.ABC_SENTENCE_REPORT_REQUEST:   // homework 口语练习
                    AbcHomeworkResultEntity practiceResult = (AbcHomeworkResultEntity) response.getData();
                    if (practiceResult != null) {
                        AbcPracticeReportActivity.start(context, book, practiceResult);
                    }
                    break;
                case ApiRegistry.GET_HOMEWORK_ABC_BOOK_REPORT_REQUEST:
                    List<ScoreResultEntity> bookResultList = (List<ScoreResultEntity>) response.getData();
                    if (bookResultList != null && !bookResultList.isEmpty()) {
                        // get highest score
                        for (ScoreResultEntity result : bookResultList) {
                            // Each entry overwrites the field for its type, so a later entry of
                            // the same type wins. Types outside 1 to 5 are ignored, and the pk
                            // types also keep their record ids.
                            switch (result.type) {
                                case 1:     // read
                                    book.read_score_max = result.score;
                                    break;
                                case 2:     // practice
                                    book.practice_score_max = result.score;
                                    break;
                                case 3:     // quiz
                                    book.quiz_score_max = result.score;
                                    break;
                                case 4:     // word pk
                                    book.word_pk_score_max = result.score;
                                    book.record_id_word = result.recordId;
                                    break;
                                case 5:     // sentence pk
                                    book.sentence_pk_score_max = result.score;
                                    book.record_id_sentence = result.recordId;
                                    break;
                            }
                        }
                        // Redraws with the merged scores. On the homework path where nothing was
                        // cached, this is the first time the views are drawn.
                        initBookViews();
                        bookUnzipper = new ABCTimeBookWrapper(book);
                    } else {
                        Log.e(TAG, "bookResultList should not be empty!");
                    }
                    break;
                default:
                    break;
            }


        } else {
            // A response that arrived but reports failure shows the server's message instead of
            // the result.
            toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String error) {
        // Clears any loading dialog left by `executeLoadingCanStop` and shows the error text.
        hideLoadingDialog();
        toast(error);
    }
}
