/*
 * Opens a spoken-lesson activity once the lesson's sentences are stored and their standard audio
 * files are on disk. loadLessonFrom uses the stored sentences when present. It fetches them with a
 * blocking loading request when none exist, or refreshes them in the background when IntervalUtil
 * reports the interval expired. prepareAudio queues missing audio with DownloadManager and shows a
 * progress dialog; download states reach onEventMainThread through EventBus, and on success
 * launchActivity opens the activity chosen by mode. The constructor registers with EventBus, and
 * release unregisters and drops the activity, after which request callbacks do nothing.
 */
package com.pelbelor.fep.aphone.util;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.study.SpokenChallengeSelfActivity;
import com.pelbelor.fep.aphone.activity.study.SpokenEmigratedActivity;
import com.pelbelor.fep.aphone.activity.study.SpokenPkActivity;
import com.pelbelor.fep.aphone.activity.study.SpokenPracticeActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.dao.LessonSentenceDao;
import com.pelbelor.fep.aphone.dialog.DownProgressDialog;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.event.LoadStateEvent;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;

import de.greenrobot.event.EventBus;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LessonLauncher implements RequestCallback
{
    BaseActivity activity;
    private LessonEntity lesson;
    private DownProgressDialog progressDialog;
    /**
     * True only when the lesson had no stored sentences. In that case the sentence response calls
     * prepareAudio, and a request failure offers a retry. The background refresh leaves it false
     * because audio was already prepared from the stored sentences.
     */
    private boolean needFetch;

    /**
     * mode selects the activity in launchActivity (1 to 4). pkLevel is set only by
     * loadLessonWithType and keeps its value for later calls.
     */
    private int lessonId, mode = 1, pkLevel = 1;
    /**
     * Passed to SpokenPkActivity.startPk in mode 3; loadLesson passes 0.
     */
    private long extraId;

    private LessonLauncher()
    {

    }

    public LessonLauncher(BaseActivity activity)
    {
        this();
        // Registering here is what delivers LoadStateEvent to onEventMainThread; release undoes
        // it.
        EventBus.getDefault().register(this);
        this.activity = activity;
    }

    public void release()
    {
        // After release, activity is null, so onSuccess and onFailure return at once for responses
        // that arrive later.
        progressDialog = null;
        lesson = null;

        EventBus.getDefault().unregister(this);

        activity = null;
    }

    /****************************************************业务接口**********************************************************/

    public void loadLesson(LessonEntity lesson, int mode)
    {
        loadLessonFrom(lesson, mode, 0);
    }

    /**
     * PK
     */
    public void loadLessonWithType(LessonEntity lesson, int mode, long extraId, int pkLevel)
    {
        // pkLevel stays set after this call, so a later loadLesson in mode 3 reuses it.
        this.pkLevel = pkLevel;
        loadLessonFrom(lesson, mode, extraId);
    }

    public void loadLessonFrom(LessonEntity lesson, int mode, long extraId)
    {
        this.lesson = lesson;
        this.lessonId = lesson.lesson_id;
        this.mode = mode;
        this.extraId = extraId;

        // The stored sentences decide the path: with none, a blocking fetch runs; otherwise audio
        // is prepared from them right away.
        List<LessonSentenceEntity> oldSentences = LessonSentenceDao.getInstance().findByLessonId(lessonId);
        if (oldSentences == null || oldSentences.size() == 0) {//本地无版本
            needFetch = true;
            activity.executeLoadingCanStop(RequestFactory.create(ApiRegistry.LESSON_SENTENCE_REQUEST, lessonId), this);
        } else {
            // When the interval has expired, the sentences are refreshed in the background with
            // needFetch false, and the lesson still proceeds from the stored sentences without
            // waiting for the response.
            if (IntervalUtil.isApiExpiredFor(106, lessonId)) {
                needFetch = false;
                RequestSender.send(RequestFactory.create(ApiRegistry.LESSON_SENTENCE_REQUEST, lessonId), this);
                prepareAudio(oldSentences, lessonId);
            } else {
                prepareAudio(oldSentences, lessonId);
            }
        }
    }

    private void launchActivity()
    {
        // Without a network it only warns that scoring needs one; the activity still opens.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            activity.toast("当前没有网络，不能够打分哦！");
        }
        switch (mode) {
            case 1:
                SpokenPracticeActivity.launch(activity, lessonId);
                break;
            case 2:
                SpokenEmigratedActivity.launch(activity, lessonId);
                break;
            case 3:
                // PK (3) and self challenge (4) require at least one star on the lesson, and a
                // null lesson skips that check. A mode outside 1 to 4 opens nothing.
                if (lesson != null && lesson.star == 0) {
                    activity.toast("本关你还没有完成闯关，需要先完成闯关才能PK哦");
                    break;
                }
                SpokenPkActivity.startPk(activity, extraId, lesson, pkLevel);
                break;
            case 4:
                if (lesson != null && lesson.star == 0) {
                    activity.toast("本关你还没有完成闯关，需要先完成闯关才能挑战哦");
                    break;
                }
                SpokenChallengeSelfActivity.launch(activity, lesson);
                break;
        }
    }

    /****************************************************业务接口**********************************************************/

    /**
     * 校验音频
     *
     * @param sentences
     */
    private void prepareAudio(List<LessonSentenceEntity> sentences, int bookId)
    {
        // Builds one type 2 resource with size 0 and the sentence's url for each sentence whose
        // standard audio file is missing.
        ArrayList<ResourceFileEn> resources = new ArrayList<>();

        for (LessonSentenceEntity sentence : sentences) {
            File audio = new File(AppConfig.getAudioPath(sentence.standard_audio_id));
            if (!audio.exists()) {
                ResourceFileEn resourceEn = new ResourceFileEn();
                resourceEn.id = sentence.standard_audio_id;
                resourceEn.url = sentence.standard_audio_url;
                resourceEn.size = 0;
                resourceEn.type = 2;
                resources.add(resourceEn);
            }
        }

        // If any file is missing, a download starts and the launch waits for the SUCCESS state in
        // onEventMainThread. If all files are present, it launches directly.
        if (resources.size() != 0) {// 下载音频
            showProgressDialog();
            // The manager is keyed by the id passed in. Every caller here passes lessonId, which
            // matches the key used by the back-key pause and the DownloadTask lookups.
            DownloadManager.getInstance(bookId).startDownload(resources, activity);
        } else {
            dismissProgressDialog();
            launchActivity();
        }
    }

    /**
     * 显示进度条
     */
    private void showProgressDialog()
    {
        // The dialog is built once and reused. Pressing back pauses this lesson's download, closes
        // the dialog and consumes the key; other keys are left to the dialog.
        if (progressDialog == null) {
            progressDialog = new DownProgressDialog();
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    boolean result = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        DownloadManager.getInstance(lessonId).pause();
                        progressDialog.dismiss();
                        result = true;
                    }
                    return result;
                }
            });
        }
        progressDialog.showDialog(activity);

    }

    /**
     * 隐藏进度条
     */
    private void dismissProgressDialog()
    {
        if (progressDialog != null) progressDialog.dismiss();
    }


    /****************************************************事件**********************************************************/

    public void onEventMainThread(LoadStateEvent event)
    {

        // Any LoadStateEvent triggers this method, but the event itself is not read. The state
        // comes from the DownloadTask stored for lessonId, so events from other tasks only re-read
        // this lesson's task.
        DownloadTask downloadTask = DownloadTask.find(lessonId);
        if (downloadTask != null) {
            if (downloadTask.getState().equals(LoadStateEvent.LoadState.LOADING)) {

                progressDialog.setProgress(downloadTask.getPercent());

            } else if (downloadTask.getState().equals(LoadStateEvent.LoadState.FAILURE)) {

                DisplayUtils.showToast(activity, "下载资源失败，请检查您的网络");
                dismissProgressDialog();
                // Removing the task means later events find none and do nothing until a new
                // download starts.
                DownloadTask.remove(lessonId);

            } else if (downloadTask.getState().equals(LoadStateEvent.LoadState.PAUSE)) {

                activity.toast("下载已取消");
                DownloadTask.remove(lessonId);

            } else if (downloadTask.getState().equals(LoadStateEvent.LoadState.SUCCESS)) {

                // The task is removed before launching so that further events cannot launch the
                // activity a second time.
                DownloadTask.remove(lessonId);
                progressDialog.setProgress(100);
                dismissProgressDialog();
                launchActivity();
            }
        }
    }

    /**
     * 格式化
     *
     * @param sentence
     */
    private void normalizeText(LessonSentenceEntity sentence)
    {
        // Turns full-width punctuation into ASCII, puts a space after each mark, removes the space
        // before commas, question marks and semicolons, then collapses double spaces once and
        // trims. Example: "Hello，world。" becomes "Hello,world." and then "Hello, world. ", which
        // trims to "Hello, world."; "Hi. There" first becomes "Hi.  There" and the double-space
        // pass returns "Hi. There".
        sentence.english_text = sentence.english_text.replaceAll("[ ]+"," ").replace("，", ",").replace("。", ".").replace("！", "!").replace("？", "?").replace("：", ":").replace(".", ". ").replace(",", ", ").replace("?", "? ").replace("!", "! ").replace(":", ": ").replace(";", "; ").replace(" .", " .").replace(" ,", ",").replace(" ?", "?").replace(" !", " !").replace(" ;", ";").replace("  ", " ").trim();
        // The remark text also loses the space before "[2]", so "word [2]" becomes "word[2]".
        sentence.remark_text = sentence.remark_text.replaceAll("[ ]+"," ").replace(" [2]","[2]").replace("，", ",").replace("。", ".").replace("！", "!").replace("？", "?").replace("：", ":").replace(".", ". ").replace(",", ", ").replace("?", "? ").replace("!", "! ").replace(":", ": ").replace(";", "; ").replace(" .", " .").replace(" ,", ",").replace(" ?", "?").replace(" !", " !").replace(" ;", ";").replace("  ", " ").trim();
    }

    @Override
    public void onSuccess(Request request, Response response)
    {
        // After release this returns at once. Otherwise the loading dialog and any download
        // progress dialog are closed before the response is read, including a dialog opened by
        // prepareAudio during a background refresh.
        if (activity == null) return;
        activity.hideLoadingDialog();
        dismissProgressDialog();

        //成功
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.LESSON_SENTENCE_REQUEST:
                    ArrayList<LessonSentenceEntity> sentences = (ArrayList<LessonSentenceEntity>) response.getData();
                    if (sentences != null && sentences.size() != 0) {
                        //纠正格式
                        for (LessonSentenceEntity sentence : sentences) {
                            normalizeText(sentence);
                        }
                        //分数未变的句子保留本地录音路径
                        List<LessonSentenceEntity> oldSentences = LessonSentenceDao.getInstance().findByLessonId(lessonId);
                        if (oldSentences != null && oldSentences.size() > 0) {
                            for (LessonSentenceEntity newSentence : sentences) {
                                for (LessonSentenceEntity oldSentence : oldSentences) {
                                    if (oldSentence.sentence_id == newSentence.sentence_id
                                            && oldSentence.last_score == newSentence.last_score) {
                                        newSentence.last_audio_path = oldSentence.last_audio_path;
                                        break;
                                    }
                                }
                            }
                        }
                        //保存本关所有句子
                        LessonSentenceDao.getInstance().deleteAll(oldSentences);
                        LessonSentenceDao.getInstance().saveAll(sentences);
                        //校验音频
                        if (needFetch) prepareAudio(sentences, lessonId);
                        // The interval is recorded under the request type as api code and the
                        // lesson id, and only when sentences were returned.
                        IntervalUtil.markApiCalledFor(request.getType(), lessonId);
                    } else {
                        // An empty list leaves the stored sentences and the interval unchanged.
                        DisplayUtils.showToast(activity, "本关暂未开放");
                    }
                    break;
                default:
                    break;
            }
        } else {
            activity.toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String errorMsg)
    {
        if (activity == null) return;
        activity.hideLoadingDialog();

        // Only a failed blocking fetch offers a retry. A failed background refresh stays silent
        // because the stored sentences were already used.
        if (request.getType() == ApiRegistry.LESSON_SENTENCE_REQUEST && needFetch) {
            final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
            confirmDialog.setMessage("请求页面失败，是否重试");
            confirmDialog.setCancelable(false);
            confirmDialog.setPositiveButton("确定", new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    confirmDialog.dismiss();
                    // A retry repeats the blocking request with needFetch still true, so a success
                    // prepares audio as usual.
                    activity.executeLoadingCanStop(RequestFactory.create(ApiRegistry.LESSON_SENTENCE_REQUEST, lessonId), LessonLauncher.this);
                }
            });
            confirmDialog.setNegativeButton("取消", new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    confirmDialog.dismiss();
                }
            });
            confirmDialog.show();
        }
    }
}
