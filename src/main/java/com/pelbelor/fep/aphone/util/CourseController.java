/*
 * Turns a course resource into the screen that plays it, fetching whatever that screen needs
 * first. beginOperator branches on the resource's source value. Some sources open a screen at
 * once; others request questions or lesson sentences, or check for a stored video. The request
 * callbacks, the question fetch and the download events all lead back to endOperator, which picks
 * the activity. courseResource and downloadId are state shared by these steps, so one controller
 * drives one resource at a time. The controller registers on EventBus when built, and release must
 * be called to unregister it and drop the activity.
 */
package com.pelbelor.fep.aphone.util;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.course.CourseReadBookActivity;
import com.pelbelor.fep.aphone.activity.course.CourseReciteBookActivity;
import com.pelbelor.fep.aphone.activity.course.CourseSpokenEmigratedActivity;
import com.pelbelor.fep.aphone.activity.course.ExamQuestionActivity;
import com.pelbelor.fep.aphone.activity.course.PracticeQuestionActivity;
import com.pelbelor.fep.aphone.activity.course.ReadLessonActivity;
import com.pelbelor.fep.aphone.activity.course.VideoActivity;
import com.pelbelor.fep.aphone.activity.course.WatchQueActivity;
import com.pelbelor.fep.aphone.activity.course.WordsActivity;
import com.pelbelor.fep.aphone.activity.dubbing.DubActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.dao.LessonSentenceDao;
import com.pelbelor.fep.aphone.dialog.DownProgressDialog;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.event.LoadStateEvent;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.Logger;
import zhl.common.utils.NetworkUtils;

/**
 * Acts as the RequestCallback for every request it sends, and onSuccess tells the requests apart
 * by their type.
 */
public class CourseController implements RequestCallback {
    /**
     * Hosting activity, used for dialogs, toasts and starting screens; it is null after release,
     * and onSuccess, onFailure, endOperator and the body of beginOperator then do nothing.
     */
    private BaseActivity view;
    private CourseResourceEntity courseResource;
    /**
     * Built lazily by showProgressDialog and reused for later downloads; onEventMainThread updates
     * its progress.
     */
    private DownProgressDialog progressDialog;
    /**
     * Key for DownloadManager and the download registry: the video id for source 3, or the first
     * content item's material_id for sources 5 and 6; -1 until one of those is set.
     */
    private int downloadId = -1;

    private static final String TAG = "CourseController";

    /**
     * Registers on EventBus right away, so each construction must be paired with a call to
     * release.
     */
    public CourseController(BaseActivity view) {
        EventBus.getDefault().register(this);
        this.view = view;
    }

    /**
     * Unregisters from EventBus and clears references; request callbacks that arrive later see a
     * null view and return.
     */
    public void release() {
        EventBus.getDefault().unregister(this);
        progressDialog = null;
        courseResource = null;
        view = null;
    }


    /**
     * Stores the resource, then branches on source. Sources 1, 2, 7, 9 and 10 need nothing more
     * and go straight to endOperator. Source 3 checks or downloads the first video, 4 and 8 load
     * questions, and 5 and 6 load lesson sentences. Any other value does nothing. The title is
     * logged before view is checked.
     */
    public void beginOperator(CourseResourceEntity courseResourceEntity) {
        Logger.log(TAG, "beginOperator" + courseResourceEntity.title);
        if (view != null) {


            courseResource = courseResourceEntity;
            switch (courseResourceEntity.source) {
                //单词资源
                case 1:
                    endOperator();
                    break;
                //识记巩固==>看习题
                case 2:
                    endOperator();
                    break;
                //标准视频
                case 3:
                    // Only the first content item's video is used; a null or empty content list
                    // opens nothing and shows no message.
                    if (courseResource.content != null && courseResource.content.size() > 0) {
                        loadVideo(courseResource.content.get(0).video_url, courseResource.content.get(0).video_id);
                    }

                    break;
                case 4:
                    if (!TextUtils.isEmpty(courseResource.question_guids)) {
                        String[] fields;
                        // question_guids holds GUIDs joined by the separator ¥_, so a value such
                        // as "a¥_b" yields two entries, a and b.
                        fields = courseResource.question_guids.split("¥_");

                        List<String> list = new ArrayList<>();
                        Collections.addAll(list, fields);
                        //根据GUID获取试题
                        view.showLoadingDialog();
                        // The result returns to onSuccess under QUESTION_LIST_BY_GUIDS_REQUEST,
                        // which fetches the parent questions before endOperator runs.
                        RequestSender.send(RequestFactory.create(ApiRegistry.QUESTION_LIST_BY_GUIDS_REQUEST, list), this);
                    } else {
                        view.toast("暂时没有题目信息哦");
                    }
                    break;
                //课前口语移植
                case 5:
                    // 复读，跟读
                case 6:
                    // Source 5 falls through to this branch, so 5 and 6 load sentences the same
                    // way; without content nothing is requested.
                    if (courseResourceEntity.content == null || courseResourceEntity.content.size() <= 0) {
                        break;
                    }
                    int lessonId = courseResourceEntity.content.get(0).lesson_id;
                    // A lesson id of 0 or less sends nothing and gives no message.
                    if (lessonId > 0) {
                        // Set before the request so that downloadAudios and onEventMainThread use
                        // this material id as the download key once the sentences arrive.
                        downloadId = courseResourceEntity.content.get(0).material_id;
                        view.showLoadingDialog();
                        // Sent with a cache config, so a cached response may be served. onSuccess
                        // handles the result under LESSON_SENTENCE_REQUEST, and onFailure offers a
                        // retry.
                        RequestSender.send(RequestFactory.create(ApiRegistry.LESSON_SENTENCE_REQUEST, lessonId), this
                                , new com.android.network.CacheConfig(com.android.network.CacheConfig.CachePolicy.DEFAULT, com.android.network.CacheConfig.CacheMode.CACHE,
                                        3600));
                    }
                    break;
                //课后口语移植：背诵这地儿走的
                case 7:
                    endOperator();
                    break;
                case 10:
                    endOperator();
                    break;
                case 8:
                    // Collects the material_id of every content item and sends it together with a
                    // one-element list holding the resource's catalog id.
                    List ids = new ArrayList<>();
                    for (int k = 0; k < courseResource.content.size(); k++) {
                        ids.add(courseResource.content.get(k).material_id);
                    }
                    List<Integer> catalogList = new ArrayList<>();
                    catalogList.add(courseResourceEntity.catalog_id);
                    // The result returns to onSuccess under QUESTION_LIST_REQUEST.
                    view.executeLoadingCanStop(RequestFactory.create(ApiRegistry.QUESTION_LIST_REQUEST, ids, catalogList), this);
                    break;
                case 9:
                    endOperator();
                    break;
                default:
                    break;
            }
        }
    }

    /***
     * 播放所需要的资源判断之后执行该函数
     */
    private void endOperator() {
        // Reached from beginOperator, loadVideo, downloadAudios, the download event handler and
        // the question callbacks, any of which can run after release has cleared view.
        if (view == null) {
            return;
        }

        // For sources 5, 6 and 7, a missing network only shows a warning; the screen still opens.
        if (courseResource.source > 4 && courseResource.source < 8 && !NetworkUtils.isNetworkAvailable(view)) {
            view.toast("当前没有网络，不能够打分哦！");
        }
        Logger.log(TAG, "endOperator" + courseResource.title);
        switch (courseResource.source) {
            //单词资源
            case 1:
                WordsActivity.start(view, courseResource);
                break;
            //识记巩固==>看习题
            case 2:
                WatchQueActivity.start(view, courseResource);
                break;
            //标准视频
            case 3:

                VideoActivity.start(view, courseResource);
                break;
            case 4:
                // The first question whose model_id is 14 or 15 sends the resource to
                // ExamQuestionActivity and stops the scan. Otherwise, including for a null or
                // empty list, PracticeQuestionActivity opens. For example, model ids 3, 15, 2 open
                // the exam screen after checking two entries.
                boolean is_exam_question = false;
                if (courseResource.qInfoEntities != null && courseResource.qInfoEntities.size() != 0) {
                    for (int i = 0; i < courseResource.qInfoEntities.size(); i++) {
                        int model_id = courseResource.qInfoEntities.get(i).model_id;
                        if (model_id == 14 || model_id == 15) {// 题型14、15进入考试页面
                            is_exam_question = true;
                            ExamQuestionActivity.start(view, courseResource);
                            break;
                        }
                    }
                }
                if (!is_exam_question) {
                    PracticeQuestionActivity.start(view, courseResource);
                }
                break;
            //课前口语移植
            case 5:
                CourseSpokenEmigratedActivity.start(view, courseResource);
                break;
            case 6:
                ReadLessonActivity.start(view, courseResource);
                break;
            //课后口语移植：背诵这地儿走的
            case 7:
                CourseReciteBookActivity.start(view, courseResource);
                break;
            case 10:
                CourseReadBookActivity.start(view, courseResource);
                break;
            case 8:
                // Makes the same choice as source 4, reusing the flag declared there.
                is_exam_question = false;
                if (courseResource.qInfoEntities != null && courseResource.qInfoEntities.size() != 0) {
                    for (int i = 0; i < courseResource.qInfoEntities.size(); i++) {
                        int model_id = courseResource.qInfoEntities.get(i).model_id;
                        if (model_id == 14 || model_id == 15) {// 题型14、15进入考试页面
                            is_exam_question = true;
                            ExamQuestionActivity.start(view, courseResource);
                            break;
                        }
                    }
                }
                if (!is_exam_question) {
                    PracticeQuestionActivity.start(view, courseResource);
                }
                break;
            case 9:
                // The flag is set on the shared resource before it is handed to DubActivity.
                courseResource.is_course_dub = true;
                DubActivity.startFromResource(view, courseResource);
                break;
            default:
                break;
        }

    }

    /**
     * Downloads only when no file exists at the AppConfig path for this id; a stored file goes
     * straight to endOperator. The end of a download is reported through onEventMainThread, which
     * is keyed by downloadId.
     */
    private void loadVideo(String video_url, int video_id) {

        // A blank URL or an id of 0 only shows a toast, and nothing opens.
        if (TextUtils.isEmpty(video_url) || video_id <= 0) {
            view.toast("暂时缺少视频资源");
            return;
        }
        downloadId = video_id;
        String filePath = AppConfig.getVideoPath(video_id);
        ArrayList<ResourceFileEn> resourceList = new ArrayList<>();
        File file = new File(filePath);
        if (!file.exists()) {
            ResourceFileEn resourceFile = new ResourceFileEn();
            resourceFile.id = video_id;
            resourceFile.url = video_url;
            resourceFile.size = 0;
            resourceFile.type = 3;
            resourceList.add(resourceFile);
            showProgressDialog();
            DownloadManager.getInstance(video_id).startDownload(resourceList, view);
        } else {
            dismissProgressDialog();
            endOperator();
        }
    }

    /**
     * Queues the standard audio of each sentence only when its file is not yet on disk. If every
     * file exists, the screen opens at once. For example, three sentences with one file stored
     * queue two downloads under downloadId.
     */
    private void downloadAudios(List<LessonSentenceEntity> sentences, int downloadId) {
        ArrayList<ResourceFileEn> mResourceList = new ArrayList<>();
        for (LessonSentenceEntity item : sentences) {
            File file = new File(AppConfig.getAudioPath(item.standard_audio_id));
            if (!file.exists()) {
                ResourceFileEn resourceFile = new ResourceFileEn();
                resourceFile.id = item.standard_audio_id;
                resourceFile.url = item.standard_audio_url;
                resourceFile.size = 0;
                resourceFile.type = 2;
                mResourceList.add(resourceFile);
            }
        }

        if (mResourceList.size() == 0) {
            dismissProgressDialog();
            endOperator();
        } else {
            showProgressDialog();
            DownloadManager.getInstance(downloadId).startDownload(mResourceList, view);
        }
    }

    /**
     * The dialog and its back-key listener are built once. Back pauses the download for downloadId
     * and dismisses the dialog, and the pause then comes back as a PAUSE event.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new DownProgressDialog();
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        DownloadManager.getInstance(downloadId).pause();
                        progressDialog.dismiss();
                        handled = true;
                    }
                    return handled;
                }

            });

        }
        progressDialog.showDialog(view);
    }

    /**
     * Does nothing when no dialog has been created yet.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    /**
     * Runs on the main thread for every LoadStateEvent. The event itself is not read; the state
     * comes from the registry entry for downloadId, and when no entry exists the event is ignored.
     */
    public void onEventMainThread(LoadStateEvent event) {
        DownloadTask downloadTask = DownloadTask.find(downloadId);
        if (downloadTask != null) {
            if (downloadTask.getState().equals(LoadStateEvent.LoadState.LOADING)) {
                // progressDialog was created by showProgressDialog before each download started.
                progressDialog.setProgress(downloadTask.getPercent());
            } else if (downloadTask.getState().equals(LoadStateEvent.LoadState.FAILURE)) {
                DisplayUtils.showToast(view, "下载资源失败，请检查您的网络");
                dismissProgressDialog();
                DownloadTask.remove(downloadId);

            } else if (downloadTask.getState().equals(LoadStateEvent.LoadState.PAUSE)) {
                // The dialog was already dismissed by the back-key handler that caused the pause;
                // no screen opens.
                view.toast("下载已取消");
                DownloadTask.remove(downloadId);
            } else if (downloadTask.getState().equals(LoadStateEvent.LoadState.SUCCESS)) {
                // The entry is removed before endOperator, so later events no longer find it and
                // cannot open the screen a second time.
                DownloadTask.remove(downloadId);
                System.out.println("downloadSuccess" + downloadId);
                progressDialog.setProgress(100);
                dismissProgressDialog();

                endOperator();

            }
        }
    }

    /**
     * 过滤句子
     *
     * @param sentence
     */
    private void normalizeText(LessonSentenceEntity sentence) {
        //英文文本
        sentence.english_text = sentence.english_text.replaceAll("[ ]+", " ")
                .replace("，", ",")
                .replace("。", ".")
                .replace("！", "!")
                .replace("？", "?")
                .replace("：", ":")
                .replace(".", ". ")
                .replace(",", ", ")
                .replace("?", "? ")
                .replace("!", "! ")
                .replace(":", ": ")
                .replace(";", "; ")
                .replace(" .", " .")
                .replace(" ,", ",")
                .replace(" ?", "?")
                .replace(" !", " !")
                .replace(" ;", ";")
                .replace("  ", " ").trim();

        // Both fields get the same normalization: runs of spaces collapse, full-width punctuation
        // becomes ASCII, a space is added after each mark, the space before a comma, question mark
        // or semicolon is dropped, and double spaces collapse before trimming. remark_text also
        // joins " [2]" to the preceding word. For example, "a , b" becomes "a ,  b", then "a,  b",
        // then "a, b". Both fields must be non-null.
        sentence.remark_text = sentence.remark_text.replaceAll("[ ]+", " ")
                .replace(" [2]", "[2]")
                .replace("，", ",")
                .replace("。", ".")
                .replace("！", "!")
                .replace("？", "?")
                .replace("：", ":")
                .replace(".", ". ")
                .replace(",", ", ")
                .replace("?", "? ")
                .replace("!", "! ")
                .replace(":", ": ")
                .replace(";", "; ")
                .replace(" .", " .")
                .replace(" ,", ",")
                .replace(" ?", "?")
                .replace(" !", " !")
                .replace(" ;", ";")
                .replace("  ", " ").trim();
    }

    /**
     * Hides both dialogs first. A response whose isSuccess is false shows its message and stops;
     * otherwise the request type picks the follow-up.
     */
    @Override
    public void onSuccess(Request request, Response response) {
        if (view == null) {
            return;
        }
        view.hideLoadingDialog();
        dismissProgressDialog();
        if (!response.isSuccess()) {
            view.toast(response.getMessage());
            return;
        }
        switch (request.getType()) {
            case ApiRegistry.QUESTION_LIST_BY_GUIDS_REQUEST:
                final List<QInfoEntity> qids = (List<QInfoEntity>) response.getData();
                view.showLoadingDialog();
                // The parent questions are fetched before any screen opens. The loaded list
                // replaces courseResource.qInfoEntities, hiding the loading dialog is posted to
                // the UI thread, and endOperator runs inside the callback.
                QuestionPaperHelper.fetchParentQuestions(view, qids, new QuestionPaperHelper.QuestionListCallback() {
                    @Override
                    public void onQuestionsLoaded(final List<QInfoEntity> qInfoEntities) {

                        courseResource.qInfoEntities = qInfoEntities;

                        OwnApplicationLike.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                view.hideLoadingDialog();
                            }
                        });
                        endOperator();

                    }
                });
                break;
            case ApiRegistry.QUESTION_LIST_REQUEST:
                List<QInfoEntity> paper_guids = (List<QInfoEntity>) response.getData();
                // An empty or null result shows a toast and opens nothing.
                if (paper_guids == null || paper_guids.size() == 0) {
                    view.toast("暂时没有题目信息哦");
                } else {
                    view.showLoadingDialog();
                    QuestionPaperHelper.fetchParentQuestions(view, paper_guids, new QuestionPaperHelper.QuestionListCallback() {
                        @Override
                        public void onQuestionsLoaded(final List<QInfoEntity> qInfoEntities) {

                            courseResource.qInfoEntities = qInfoEntities;

                            OwnApplicationLike.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.hideLoadingDialog();
                                }
                            });
                            endOperator();

                        }
                    });
                }

                break;

            case ApiRegistry.LESSON_SENTENCE_REQUEST:


                ArrayList<LessonSentenceEntity> sentenceEntities = (ArrayList<LessonSentenceEntity>) response.getData();
                // An empty list shows a message and ends here, with nothing stored, downloaded or
                // opened.
                if (sentenceEntities == null || sentenceEntities.size() == 0) {
                    DisplayUtils.showToast(view, "本关暂未开放");
                    return;
                }

                //规格化文本数据
                for (LessonSentenceEntity recordSentenceEnt : sentenceEntities) {
                    normalizeText(recordSentenceEnt);
                }
                // A stored sentence keeps its local recording path when both sentence_id and
                // last_score still match the new data. The old rows are deleted next, so this copy
                // has to happen before deleteAll.
                List<LessonSentenceEntity> dbSentences = LessonSentenceDao.getInstance().findByLessonId(courseResource.content.get(0).lesson_id);
                if (dbSentences != null && dbSentences.size() > 0) {
                    for (LessonSentenceEntity curSentenceEntity : sentenceEntities) {
                        for (LessonSentenceEntity dbSentenceEntity : dbSentences) {
                            if (dbSentenceEntity.sentence_id == curSentenceEntity.sentence_id
                                    && dbSentenceEntity.last_score == curSentenceEntity.last_score) {
                                curSentenceEntity.last_audio_path = dbSentenceEntity.last_audio_path;
                                break;
                            }
                        }
                    }
                }
                //将子句子全部删除
                LessonSentenceDao.getInstance().deleteAll(dbSentences);
                //插入句子
                LessonSentenceDao.getInstance().saveAll(sentenceEntities);
                //下载音频
                downloadAudios(sentenceEntities, downloadId);
                IntervalUtil.markApiCalledFor(106, courseResource.content.get(0).lesson_id);
                break;
            default:
                break;
        }
    }

    /**
     * Failures of the question requests only hide the loading dialog. A failed lesson-sentence
     * request shows a retry dialog that cannot be cancelled by back. Confirming resends the
     * request for the first content item's lesson through executeLoadingCanStop, without the cache
     * config used the first time.
     */
    @Override
    public void onFailure(final Request request, String s) {
        if (view == null) {
            return;
        }
        view.hideLoadingDialog();
        if (request.getType() != ApiRegistry.LESSON_SENTENCE_REQUEST) {
            return;
        }

        final ConfirmDialog confirmDialog = new ConfirmDialog(view);
        confirmDialog.setMessage("请求页面失败，是否重试");
        confirmDialog.setCancelable(false);
        confirmDialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                view.executeLoadingCanStop(RequestFactory.create(ApiRegistry.LESSON_SENTENCE_REQUEST, courseResource.content.get(0).lesson_id), CourseController.this);
            }
        });
        confirmDialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }
}
