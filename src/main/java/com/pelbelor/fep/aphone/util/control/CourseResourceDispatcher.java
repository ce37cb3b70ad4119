/*
 * Opens the right screen for one course resource node, first fetching questions or lesson
 * sentences, or downloading media, when the node needs them. startCourseResource validates the
 * node, then sends nodes with a score above -1 through launchHomeworkResult and the rest through
 * dispatchBySource; both branch on the numeric source type. Network replies return to onSuccess,
 * and download progress comes back through EventBus to onEventMainThread; each completed path ends
 * in launchCourseActivity or a result screen. courseResource, resourceHelper and downloadId are
 * shared across these asynchronous steps, so one instance handles one node at a time, and release
 * must come last to drop the EventBus registration.
 */
package com.pelbelor.fep.aphone.util.control;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.android.network.CacheConfig;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.course.CourseReadBookActivity;
import com.pelbelor.fep.aphone.activity.course.CourseReciteBookActivity;
import com.pelbelor.fep.aphone.activity.course.CourseSpokenEmigratedActivity;
import com.pelbelor.fep.aphone.activity.course.ExamQuestionActivity;
import com.pelbelor.fep.aphone.activity.course.PracticeQuestionActivity;
import com.pelbelor.fep.aphone.activity.course.ReadLessonActivity;
import com.pelbelor.fep.aphone.activity.course.SentenceDetailActivity;
import com.pelbelor.fep.aphone.activity.course.VideoActivity;
import com.pelbelor.fep.aphone.activity.course.WatchQueActivity;
import com.pelbelor.fep.aphone.activity.course.WordsActivity;
import com.pelbelor.fep.aphone.activity.dubbing.DubActivity;
import com.pelbelor.fep.aphone.activity.dubbing.UserDubActivity;
import com.pelbelor.fep.aphone.activity.study.LessonHomeworkResultActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.config.ExerciseType;
import com.pelbelor.fep.aphone.dao.LessonSentenceDao;
import com.pelbelor.fep.aphone.dialog.DownProgressDialog;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.entity.ReadTextEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.event.LoadStateEvent;
import com.pelbelor.fep.aphone.util.IntervalUtil;
import com.pelbelor.fep.aphone.util.MissingResourceHandler;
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
import zhl.common.utils.NetworkUtils;
import zhl.common.utils.ToastUtils;

/**
 * Receives replies for every request it sends and download events for the current node, so its
 * fields must stay set until those replies arrive.
 */
public class CourseResourceDispatcher implements RequestCallback {

    /**
     * Host screen used for toasts and loading dialogs, and as the start context for every launched
     * activity; null after release.
     */
    private BaseActivity activity;
    /**
     * The node being handled; it is replaced on each startCourseResource call and read by every
     * later callback.
     */
    private CourseResourceEntity courseResource;
    private MissingResourceHandler resourceHelper;

    /**
     * Registers with EventBus at once so download state events reach onEventMainThread; each
     * instance needs a matching release call.
     */
    public CourseResourceDispatcher(BaseActivity activity) {
        EventBus.getDefault().register(this);
        this.activity = activity;
    }

    /**
     * Unregisters from EventBus and drops all references; a later startCourseResource then stops
     * at checkResourceState because activity is null.
     */
    public void release() {
        EventBus.getDefault().unregister(this);
        downloadDialog = null;
        courseResource = null;
        activity = null;
        resourceHelper = null;
    }

    public void startCourseResource(CourseResourceEntity courseResource) {

        this.courseResource = courseResource;
        // Built before validation so every later branch can show the missing-resource prompt for
        // this node.
        resourceHelper = new MissingResourceHandler(activity, courseResource, false);
        if (!checkResourceState(courseResource)) {
            return;
        }

        // A score above -1 sends the node to its result screens; a score of -1 or lower starts the
        // exercise itself.
        if (courseResource.score > -1) {
            launchHomeworkResult();
            return;
        }

        dispatchBySource();
    }

    /**
     * Checks run in order and only the first failing one is toasted; a null activity fails without
     * a toast because there is nothing to show it on. Zero ids or a zero source count as bad data,
     * and the network must be up since most branches fetch data.
     */
    private boolean checkResourceState(CourseResourceEntity resourceEntity) {
        if (activity == null) {
            return false;
        } else if(resourceEntity == null || resourceEntity.module_id == 0) {
            activity.toast("节点数据不存在");
        } else if(resourceEntity.homework_id == 0 || resourceEntity.catalog_id == 0) {
            activity.toast("作业数据错误");
        } else if(resourceEntity.source == 0) {
            activity.toast("节点类型错误");
        } else if(!NetworkUtils.isNetworkAvailable(activity)) {
            activity.toast("没有网络，请确认链接无误后重试");
        } else {
            return true;
        }
        return false;
    }

    /**
     * Source types 1, 2, 7, 9 and 10 open their screen directly; types 3, 4, 5, 6 and 8 first
     * fetch or download what the screen needs, and that step later calls launchCourseActivity.
     */
    private void dispatchBySource() {
        switch (courseResource.source) {
            case 1:  //单词组
                launchCourseActivity();
                break;
            case 2:  //看答题部分
                launchCourseActivity();
                break;
            case 3: // 视频
                // Only the first content entry is used; a missing URL or a non-positive video id
                // shows the missing-resource prompt instead.
                if (courseResource.content == null || courseResource.content.size() == 0 || TextUtils.isEmpty(courseResource.content.get(0).video_url)
                        || courseResource.content.get(0).video_id <= 0) {
                    resourceHelper.show();
                } else {
                    prepareVideo(courseResource.content.get(0).video_url, courseResource.content.get(0).video_id);
                }
                break;
            case 4: //随堂练习和随堂考试
                if (TextUtils.isEmpty(courseResource.question_guids)) {
                    resourceHelper.show();
                } else {
                    // The guids arrive as one string joined by this separator, so "a¥_b" gives the
                    // list [a, b]; the reply is handled in onSuccess.
                    String[] guids = courseResource.question_guids.split("¥_");
                    List<String> questionIds = new ArrayList<>();
                    Collections.addAll(questionIds, guids);

                    // The loading dialog is hidden again in onSuccess or onFailure.
                    activity.showLoadingDialog();
                    RequestSender.send(RequestFactory.create(ApiRegistry.QUESTION_LIST_BY_GUIDS_REQUEST, questionIds), this);
                }
                break;

            case 5: // 口语练习
            case 6: // 课文朗读
                if (courseResource.content == null || courseResource.content.size() == 0) {
                    resourceHelper.show();
                    return;
                }

                int lessonId = courseResource.content.get(0).lesson_id;
                if (lessonId <= 0) {
                    resourceHelper.show();
                    return;
                }

                // The lesson's material id becomes the download key, so prepareAudio and
                // onEventMainThread later address the same DownloadManager instance and task.
                downloadId = courseResource.content.get(0).material_id;
                activity.showLoadingDialog();
                // The sentence list may be served from the response cache under this CacheConfig;
                // the reply goes to onSuccess.
                RequestSender.send(RequestFactory.create(ApiRegistry.LESSON_SENTENCE_REQUEST, lessonId), this, new CacheConfig(
                        CacheConfig.CachePolicy.DEFAULT, CacheConfig.CacheMode.CACHE, 3600));
                break;

            case 7: // 背诵
                launchCourseActivity();
                break;
            // Only positive material ids are kept, so content ids [0, 12, 7] send [12, 7]; if none
            // remain, or content is null or empty, the prompt is shown instead of a request.
            case 8: { // 按素材拉取题目
                List<Integer> materialIds = new ArrayList<>();
                if (courseResource.content != null && !courseResource.content.isEmpty()) {
                    for (int i = 0; i < courseResource.content.size(); i++) {
                        if (courseResource.content.get(i).material_id > 0) {
                            materialIds.add(courseResource.content.get(i).material_id);
                        }
                    }
                    if (materialIds.size() == 0) {
                        resourceHelper.show();
                        break;
                    }
                    List<Integer> catalogIds = new ArrayList<>();
                    catalogIds.add(courseResource.catalog_id);
                    // The query is limited to the node's own catalog and goes through the
                    // activity's executeLoadingCanStop rather than RequestSender.
                    activity.executeLoadingCanStop(RequestFactory.create(ApiRegistry.QUESTION_LIST_REQUEST, materialIds, catalogIds), this);
                    break;
                }
                resourceHelper.show();
                break;
            }
            case 9: //配音
                launchCourseActivity();
                break;
            case 10: //朗读评测
                launchCourseActivity();
                break;
        }
    }

    /**
     * Final step of every path: it opens the screen for the node's source type. Types 3 to 6 and 8
     * reach it only after a fetch or download, so their screens rely on the qInfoEntities,
     * downloaded files or stored sentences prepared before.
     */
    private void launchCourseActivity() {
        switch (courseResource.source) {
            case 1:
                // Types 1 and 2 only require content to be non-null; an empty list still opens the
                // screen.
                if (courseResource.content == null) {
                    resourceHelper.show();
                } else {
                    WordsActivity.start(activity, courseResource);
                }
                break;

            case 2:
                if (courseResource.content == null) {
                    resourceHelper.show();
                } else {
                    WatchQueActivity.start(activity, courseResource);
                }
                break;

            case 3:
                VideoActivity.start(activity, courseResource);
                break;

            case 4:
            case 8: {
                // The first question with model id 14 or 15 sends the whole set to the exam screen
                // and stops the scan; otherwise, including a null or empty list, the practice
                // screen opens.
                boolean hasExam = false;
                if (courseResource.qInfoEntities != null && courseResource.qInfoEntities.size() != 0) {
                    for (int i = 0; i < courseResource.qInfoEntities.size(); i++) {
                        if (courseResource.qInfoEntities.get(i).model_id == 14
                                || courseResource.qInfoEntities.get(i).model_id == 15) {
                            hasExam = true;
                            ExamQuestionActivity.start(activity, courseResource);
                            break;
                        }
                    }
                }

                if (!hasExam) {
                    PracticeQuestionActivity.start(activity, courseResource);
                }
                break;
            }
            case 5:
                CourseSpokenEmigratedActivity.start(activity, courseResource);
                break;

            case 6:
                ReadLessonActivity.start(activity, courseResource);
                break;
            case 7: // 背诵
                CourseReciteBookActivity.start(activity, courseResource);
                break;
            case 9:
                // The flag is set on the shared node before it is handed to the dub screen.
                courseResource.is_course_dub = true;
                DubActivity.startFromResource(activity, courseResource);
                break;
            case 10:
                CourseReadBookActivity.start(activity, courseResource);
                break;
        }
    }

    /**
     * Result routing for a node that already has a score, again keyed by source type; types 1 and
     * 2 reuse the exercise screens with the scored node, while the others build a result request
     * or entity.
     */
    private void launchHomeworkResult(){
        switch (courseResource.source) {
            case 1:
                WordsActivity.start(activity, courseResource);
                break;
            case 2:
                WatchQueActivity.start(activity, courseResource);
                break;
            case 3:
                // Video results replay the video, downloading it first if the file is absent; a
                // null or empty content list does nothing.
                if (courseResource.content == null || courseResource.content.size() <= 0){
                    return;
                }
                prepareVideo(courseResource.content.get(0).video_url, courseResource.content.get(0).video_id);
                break;

            case 4:
            case 8:
                // The paper is built from the node's course type, homework id and score, and its
                // homework questions are then loaded for this module.
                PaperEntity paperEntity = new PaperEntity(ExerciseType.fromIndex(courseResource.course_type), courseResource.homework_id, courseResource.score);
                paperEntity.homework_item_type = courseResource.homework_item_type;
                QuestionPaperHelper.loadHomeworkQuestions(activity, paperEntity, courseResource.module_id, paperEntity.homework_item_type);
                break;
            case 5:
            case 6:
                if (courseResource.content == null || courseResource.content.isEmpty()) {
                    resourceHelper.show();
                    break;
                }
                // A non-positive lesson id skips the report request, so nothing opens.
                if(courseResource.content.get(0).lesson_id > 0) {
                    activity.executeLoadingCanStop(RequestFactory.create(ApiRegistry.HOMEWORK_LESSON_REPORT_REQUEST, courseResource.homework_id, courseResource.content.get(0).lesson_id, courseResource.module_id, courseResource.homework_item_type), this); }
                break;
            case 7: // 背诵
            case 10:
                if (courseResource.content == null || courseResource.content.isEmpty()) {
                    resourceHelper.show();
                    break;
                }
                ReadTextEntity readTextEntity = new ReadTextEntity();
                readTextEntity.lesson_id = courseResource.content.get(0).lesson_id;
                // This path sets read type 3 for both recitation and reading review;
                // HomeworkItemDispatcher uses 1 and 2 for its reading and recitation items.
                readTextEntity.read_type = 3;
                readTextEntity.score = courseResource.score;
                readTextEntity.homework_id = courseResource.homework_id;
                readTextEntity.module_id = courseResource.module_id;
                readTextEntity.homework_item_type = courseResource.homework_item_type;
                //朗读评测结果界面
                LessonHomeworkResultActivity.start(activity,readTextEntity);
                break;
            case 9:
                UserDubActivity.start(activity,courseResource);
                break;

        }
    }
    // 视频资源及下载
    private int downloadId = -1;
    /**
     * Created on first use and reused afterwards; it works with downloadId, which starts at -1 and
     * holds the id of the video or material being downloaded.
     */
    private DownProgressDialog downloadDialog;

    /**
     * Uses the local file when the AppConfig video path already exists and opens the screen at
     * once; otherwise it queues a single video file and waits for onEventMainThread to report
     * success. An empty URL or a non-positive id is toasted and stops here.
     */
    private void prepareVideo(String url, int videoId) {
        if (TextUtils.isEmpty(url) || videoId <= 0) {
            activity.toast("暂时缺少视频资源");
            return;
        }

        // Set before the download starts so the back-key handler and the event handler find this
        // task.
        downloadId = videoId;

        ArrayList<ResourceFileEn> videoSet = new ArrayList<>();
        if (!new File(AppConfig.getVideoPath(videoId)).exists()) {
            ResourceFileEn videoInfo = new ResourceFileEn();
            videoInfo.id = videoId;
            videoInfo.url = url;
            // Type 3 is used for the video entry here, and type 2 for audio entries in
            // prepareAudio.
            videoInfo.size = 0;
            videoInfo.type = 3;
            videoSet.add(videoInfo);

            showDownloadDialog();
            DownloadManager.getInstance(videoId).startDownload(videoSet, activity);
        } else {
            dismissDownloadDialog();
            launchCourseActivity();
        }
    }

    // 课程音频资源及下载
    private void prepareAudio(List<LessonSentenceEntity> sentenceSet, int videoId) {
        // Only sentences whose standard audio file is missing are queued, so a lesson with all
        // files on disk opens at once; all files go to the one DownloadManager keyed by the id
        // passed in, which is downloadId.
        ArrayList<ResourceFileEn> audioSet = new ArrayList<>();
        File file;
        for (LessonSentenceEntity e : sentenceSet) {
            file = new File(AppConfig.getAudioPath(e.standard_audio_id));
            if (!file.exists()) {
                ResourceFileEn audioInfo = new ResourceFileEn();
                audioInfo.id = e.standard_audio_id;
                audioInfo.url = e.standard_audio_url;
                audioInfo.size = 0;
                audioInfo.type = 2;
                audioSet.add(audioInfo);
            }
        }

        if (audioSet.size() != 0) {
            showDownloadDialog();
            DownloadManager.getInstance(videoId).startDownload(audioSet, activity);
        } else {
            dismissDownloadDialog();
            launchCourseActivity();
        }
    }

    private void showDownloadDialog() {
        if (downloadDialog == null) {
            downloadDialog = new DownProgressDialog();
            // The back key pauses the download tied to the current downloadId and closes the
            // dialog; the paused state then reaches onEventMainThread, which toasts and removes
            // the task. Returning true keeps the key from reaching the host screen.
            downloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        DownloadManager.getInstance(downloadId).pause();
                        downloadDialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }
        // Shown on every call, whether it was just created or reused.
        downloadDialog.showDialog(activity);
    }

    private void dismissDownloadDialog() {
        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }
    }

    /**
     * EventBus calls this on the main thread for any load-state event; the event itself is not
     * read, and the task found by downloadId decides the outcome. Success closes the dialog and
     * calls launchCourseActivity; failure and pause remove the task without launching.
     */
    public void onEventMainThread(LoadStateEvent event) {
        DownloadTask task = DownloadTask.find(downloadId);
        if (task != null) {
            if (task.getState().equals(LoadStateEvent.LoadState.LOADING)) {
                downloadDialog.setProgress(task.getPercent());
            } else if (task.getState().equals(LoadStateEvent.LoadState.FAILURE)) {
                ToastUtils.showToast(activity, "下载资源失败，请检查您的网络");
                dismissDownloadDialog();
                DownloadTask.remove(downloadId);
            } else if (task.getState().equals(LoadStateEvent.LoadState.PAUSE)) {
                activity.toast("下载已取消");
                DownloadTask.remove(downloadId);
            } else if (task.getState().equals(LoadStateEvent.LoadState.SUCCESS)) {
                DownloadTask.remove(downloadId);
                System.out.println("downloadSuccess" + downloadId);
                downloadDialog.setProgress(100);
                dismissDownloadDialog();
                launchCourseActivity();
            }
        }
    }

    /**
     * 统一句子文本的标点：中文标点换成英文标点，并在英文标点后补空格
     */
    private void normalizeSentence(LessonSentenceEntity l) {
        // 设置english_text
        l.english_text = l.english_text.replaceAll("[ ]+", " ").replace("，", ",").replace("。", ".").replace("！", "!")
                .replace("？", "?").replace("：", ":");
        // The second pass adds a space after each ASCII mark, removes the space before commas,
        // question marks and semicolons, collapses doubled spaces once and trims. For example
        // "Hello，world。" becomes "Hello,world." in the first pass and "Hello, world." here, and "a
        // , b" ends as "a, b".
        l.english_text = l.english_text.replace(".", ". ").replace(",", ", ").replace("?", "? ").replace("!", "! ")
                .replace(":", ": ").replace(";", "; ").replace(" .", " .").replace(" ,", ",").replace(" ?", "?")
                .replace(" !", " !").replace(" ;", ";").replace("  ", " ").trim();

        // 设置remark_text
        l.remark_text = l.remark_text.replaceAll("[ ]+", " ").replace(" [2]", "[2]").replace("，", ",").replace("。", ".")
                .replace("！", "!").replace("？", "?").replace("：", ":");
        // The same passes run on remark_text, whose first pass also removes the space before
        // "[2]"; both text fields must be non-null, since replace is called on them directly.
        l.remark_text = l.remark_text.replace(".", ". ").replace(",", ", ").replace("?", "? ").replace("!", "! ")
                .replace(":", ": ").replace(";", "; ").replace(" .", " .").replace(" ,", ",").replace(" ?", "?")
                .replace(" !", " !").replace(" ;", ";").replace("  ", " ").trim();
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // The loading and download dialogs are both closed before the reply is examined, whichever
        // request it answers.
        activity.hideLoadingDialog();
        dismissDownloadDialog();
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.QUESTION_LIST_BY_GUIDS_REQUEST:
                case ApiRegistry.QUESTION_LIST_REQUEST: {
                    List questionList = (List) response.getData();
                    if (questionList == null || questionList.size() == 0) {
                        resourceHelper.show();
                    } else {
                        activity.showLoadingDialog();
                        // Parent questions are fetched for the returned list; the callback stores
                        // them on the node so launchCourseActivity can choose exam or practice
                        // from their model ids, and it hides the loading dialog on the UI thread.
                        QuestionPaperHelper.fetchParentQuestions(activity, questionList, new QuestionPaperHelper.QuestionListCallback() {

                            @Override
                            public void onQuestionsLoaded(List<QInfoEntity> questionList) {
                                courseResource.qInfoEntities = questionList;
                                OwnApplicationLike.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.hideLoadingDialog();
                                    }
                                });
                                launchCourseActivity();
                            }

                        });
                    }
                    break;
                }

                case ApiRegistry.LESSON_SENTENCE_REQUEST: {
                    ArrayList<LessonSentenceEntity> sentenceSet = (ArrayList<LessonSentenceEntity>) response.getData();
                    if (sentenceSet == null || sentenceSet.size() == 0) {
                        resourceHelper.show();
                    } else {
                        for (LessonSentenceEntity l : sentenceSet) {
                            normalizeSentence(l);
                        }

                        // A stored sentence for this lesson passes on its last audio path only
                        // when both its sentence id and last score match the fresh copy; the
                        // stored rows are then replaced by the fresh list before the audio files
                        // are checked.
                        List<LessonSentenceEntity> cacheList = LessonSentenceDao.getInstance().findByLessonId(
                                courseResource.content.get(0).lesson_id);
                        if (cacheList != null && cacheList.size() > 0) {
                            for (LessonSentenceEntity e : sentenceSet) {
                                for (LessonSentenceEntity cache : cacheList) {
                                    if (cache.sentence_id == e.sentence_id && cache.last_score == e.last_score) {
                                        e.last_audio_path = cache.last_audio_path;
                                        break;
                                    }
                                }
                            }
                        }

                        LessonSentenceDao.getInstance().deleteAll(cacheList);
                        LessonSentenceDao.getInstance().saveAll(sentenceSet);
                        // downloadId holds the material id set in dispatchBySource.
                        prepareAudio(sentenceSet, downloadId);
                        IntervalUtil.markApiCalledFor(106, courseResource.content.get(0).lesson_id);
                    }
                    break;
                }
                case ApiRegistry.HOMEWORK_LESSON_REPORT_REQUEST:{
                    List<ReadTextEntity> readTextEntityList = (List<ReadTextEntity>) response.getData();
                    // The report screen needs the first entry's user sentence data; without it a
                    // no-result toast is shown and nothing opens.
                    if(readTextEntityList == null || readTextEntityList.size() <= 0 || readTextEntityList.get(0).user_sentence_data ==null){
                        activity.toast("无作业结果");
                        return;
                    }
                    SentenceDetailActivity.start(activity, courseResource.title, readTextEntityList.get(0).user_sentence_data);
                    break;
                }
            }
        } else {
            activity.hideLoadingDialog();
            activity.toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String failureMessage) {
        activity.hideLoadingDialog();
        activity.toast(failureMessage);
    }
}
