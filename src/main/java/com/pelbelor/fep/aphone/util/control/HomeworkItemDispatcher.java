/*
 * Opens the screen for one homework item according to its dealType, choosing between doing the
 * item and viewing its result by whether its score is above -1. Most types start an activity
 * directly; the handwriting type 4 first requests a word report or a word list, and the reply
 * reaches onSuccess, which reads the homeworkItem and activity saved by dispatchHomeworkItem. Unit
 * and dubbing items are turned into a CourseCatalogEntity, reading and recitation items into a
 * ReadTextEntity, and practice items into a PaperEntity. A dealType with no case, such as 8, does
 * nothing.
 */
package com.pelbelor.fep.aphone.util.control;

import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.abctime.ABCTimeBookInfoActivity;
import com.pelbelor.fep.aphone.activity.dubbing.DubActivity;
import com.pelbelor.fep.aphone.activity.dubbing.UserDubActivity;
import com.pelbelor.fep.aphone.activity.study.CatalogHomeworkActivity;
import com.pelbelor.fep.aphone.activity.study.HandwritingResultActivity;
import com.pelbelor.fep.aphone.activity.study.LessonHomeworkResultActivity;
import com.pelbelor.fep.aphone.activity.study.NewReadBookHomeworkActivity;
import com.pelbelor.fep.aphone.activity.study.NewReciteBookHomeworkActivity;
import com.pelbelor.fep.aphone.activity.study.UnitWordsActivity;
import com.pelbelor.fep.aphone.activity.study.WordHandwritingActivity;
import com.pelbelor.fep.aphone.config.ExerciseType;
import com.pelbelor.fep.aphone.entity.HandwritingResultEntity;
import com.pelbelor.fep.aphone.entity.HandwritingScoreEntity;
import com.pelbelor.fep.aphone.entity.HomeworkItemCommonEntity;
import com.pelbelor.fep.aphone.entity.ReadTextEntity;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.entity.oss.OssEvent;
import com.pelbelor.fep.aphone.entity.oss.OssEventEntity;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.util.OssUploadHelper;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;

/**
 * Keeps the last item and screen so request callbacks can finish the work; each new dispatch
 * overwrites both.
 */
public class HomeworkItemDispatcher implements RequestCallback {

    private HomeworkItemCommonEntity homeworkItem;
    private BaseActivity activity;

    /**
     * Each branch copies the item fields that the target screen expects into that screen's own
     * entity type before starting it.
     */
    public void dispatchHomeworkItem(BaseActivity activity, HomeworkItemCommonEntity homeworkItem) {
        this.homeworkItem = homeworkItem;
        this.activity = activity;
        switch (homeworkItem.dealType) {
            case 1: //单元 类型
                CourseCatalogEntity courseCatalogEntity = new CourseCatalogEntity();
                courseCatalogEntity.homework_id = homeworkItem.homeworkId;
                courseCatalogEntity.course_type = homeworkItem.courseType;
                courseCatalogEntity.catalog_id = homeworkItem.catalogId;
                courseCatalogEntity.catalog_en_text = homeworkItem.catalogEnName;
                courseCatalogEntity.catalog_zh_text = homeworkItem.catalogZhName;
                courseCatalogEntity.score = homeworkItem.score;
                courseCatalogEntity.homework_item_type = homeworkItem.itemTypeId;
                CatalogHomeworkActivity.start(activity, courseCatalogEntity);
                break;
            case 2: //练习与考试
                // Course type 19 makes the paper an exercise; any other course type makes it an
                // exam.
                PaperEntity paperEntity = new PaperEntity(homeworkItem.courseType == 19? ExerciseType.Homework_Exercise: ExerciseType.Homework_Exam, homeworkItem.homeworkId, homeworkItem.score);
                paperEntity.homework_item_type = homeworkItem.itemTypeId;
                paperEntity.score = homeworkItem.score;
                // Scored items load the submitted homework with module id 0; unscored ones load
                // the questions by guid, and a null guid array means nothing opens.
                if(homeworkItem.score > -1) {
                    QuestionPaperHelper.loadHomeworkQuestions(activity, paperEntity, 0, paperEntity.homework_item_type);
                } else {
                    if(homeworkItem.questionGuIds != null) {
                        // Each guid is cast to String while copying, so a non-String element
                        // throws ClassCastException.
                        String[] questionGuIds = new String[homeworkItem.questionGuIds.length];
                        for(int i = 0; i < homeworkItem.questionGuIds.length; i ++) {
                            questionGuIds[i] = (String) homeworkItem.questionGuIds[i];
                        }
                        QuestionPaperHelper.loadPaperQuestions(activity, paperEntity, questionGuIds, null);
                    }
                }
                break;
            case 3: //单词
                UnitWordsActivity.start(activity, homeworkItem);
                break;
            case 4: //手写拼词
                // Both requests show the loading dialog, which onSuccess or onFailure hides; a
                // scored item asks for its word report, an unscored one for the word list to
                // practise.
                if(homeworkItem.score > -1) {
                    activity.showLoadingDialog();
                    RequestSender.send(RequestFactory.create(ApiRegistry.HOMEWORK_WORD_REPORT_REQUEST, homeworkItem.homeworkId, homeworkItem.itemTypeId), this);
                } else {
                    activity.showLoadingDialog();
                    RequestSender.send(RequestFactory.create(ApiRegistry.BOOK_WORD_LIST_REQUEST, new Object[]{homeworkItem.wordIds}), this);
                }
                break;
            case 5: //配音
                // A dub id of 0 starts a new dub from the catalog; any other id opens that
                // recorded dub for this homework.
                if(homeworkItem.dubId == 0) {
                    CourseCatalogEntity depositMusicEntity = new CourseCatalogEntity();
                    depositMusicEntity.catalog_id = homeworkItem.catalogId;
                    depositMusicEntity.homework_id = homeworkItem.homeworkId;
                    depositMusicEntity.course_type = homeworkItem.courseType;
                    depositMusicEntity.catalog_en_text = homeworkItem.catalogEnName;
                    depositMusicEntity.catalog_zh_text = homeworkItem.catalogZhName;
                    depositMusicEntity.homework_item_type = homeworkItem.itemTypeId;
                    DubActivity.startFromCatalog(activity, depositMusicEntity);
                } else {
                    UserDubActivity.start(activity, homeworkItem.dubId, homeworkItem.homeworkId);
                }
                break;
            case 6: //课文朗读
                ReadTextEntity readTextEntity = new ReadTextEntity();
                readTextEntity.read_count = homeworkItem.readCount;
                readTextEntity.book_id = homeworkItem.bookId;
                readTextEntity.book_type = homeworkItem.bookType;
                readTextEntity.grade_id = homeworkItem.gradeId;
                readTextEntity.lesson_id = homeworkItem.lessonId;
                readTextEntity.name = homeworkItem.lessonName;
                readTextEntity.page_id = homeworkItem.pageId;
                readTextEntity.term = homeworkItem.volume;
                readTextEntity.score = homeworkItem.score;
                readTextEntity.homework_id = homeworkItem.homeworkId;
                readTextEntity.homework_item_type = homeworkItem.itemTypeId;
                // Read type 1 is set for reading here and 2 for recitation below; the result
                // screen receives the same entity either way.
                readTextEntity.read_type = 1;

                if(homeworkItem.score > -1) {
                    LessonHomeworkResultActivity.start(activity, readTextEntity);
                } else {
                    NewReadBookHomeworkActivity.openActivity(activity, readTextEntity);
                }
                break;
            case 7: //课文背诵
                ReadTextEntity reciteEntity = new ReadTextEntity();
                reciteEntity.read_count = homeworkItem.readCount;
                reciteEntity.book_id = homeworkItem.bookId;
                reciteEntity.book_type = homeworkItem.bookType;
                reciteEntity.grade_id = homeworkItem.gradeId;
                reciteEntity.lesson_id = homeworkItem.lessonId;
                reciteEntity.name = homeworkItem.lessonName;
                reciteEntity.page_id = homeworkItem.pageId;
                reciteEntity.term = homeworkItem.volume;
                reciteEntity.score = homeworkItem.score;
                reciteEntity.homework_id = homeworkItem.homeworkId;
                reciteEntity.homework_item_type = homeworkItem.itemTypeId;
                reciteEntity.read_type = 2;

                if(homeworkItem.score > -1) {
                    LessonHomeworkResultActivity.start(activity, reciteEntity);
                } else {
                    NewReciteBookHomeworkActivity.launch(activity, reciteEntity);
                }
                break;
            case 9: //ABC Time
                // A session is started and an event saved through OssUploadHelper before the book
                // screen opens.
                OssUploadHelper.startSession();
                OssUploadHelper.saveEvent(new OssEventEntity(OssEvent.HOMEWORK_ABC, "0", null, null, null, null,
                        null, null, null));
                ABCTimeBookInfoActivity.startByHomework(this.activity,homeworkItem);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // The loading dialog is closed first for every reply, so the error branch only needs to
        // toast.
        activity.hideLoadingDialog();
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.HOMEWORK_WORD_REPORT_REQUEST: //手写拼词
                    List<QUserAnswerEntity> handWords = (List) response.getData();
                    if (null == handWords || handWords.isEmpty()) {
                        activity.toast("数据错误，请重试");
                        return;
                    }
                    HandwritingScoreEntity resultData = new HandwritingScoreEntity();
                    resultData.homework_id = homeworkItem.homeworkId;
                    resultData.resultList = new ArrayList<>();
                    int right_count = 0;
                    for (QUserAnswerEntity ua:handWords) {
                        HandwritingResultEntity hr = new HandwritingResultEntity();
                        // Only if_right equal to 1 counts as correct; any other value counts as
                        // wrong.
                        hr.isCorrect = ua.if_right == 1;
                        if (ua.if_right == 1) {
                            right_count ++;
                        }
                        hr.result = ua.user_answer;
                        hr.answer = ua.word_content;
                        hr.id = ua.word_id;
                        resultData.resultList.add(hr);
                    }
                    resultData.right_count = right_count;
                    resultData.wrong_count = handWords.size() - right_count;
                    // Integer percent, truncated: 2 right out of 3 gives 200 / 3 = 66. The return
                    // on an empty list above keeps the divisor above zero.
                    resultData.score = right_count * 100 / handWords.size();
                    HandwritingResultActivity.start(activity, resultData, false);
                    break;
                case ApiRegistry.BOOK_WORD_LIST_REQUEST: //手写拼词
                    ArrayList words = (ArrayList) response.getData();
                    if (words == null || words.isEmpty()) {
                        activity.toast("数据错误，请重试");
                        return;
                    }
                    // The words go along with the homework id and item type so the practice is
                    // tied to this item.
                    WordHandwritingActivity.launchWithHomework(activity, words, homeworkItem.homeworkId, homeworkItem.itemTypeId);
                    break;
                default:
                    break;
            }
        } else {
            activity.toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String failureMessage) {
        // Hides the dialog shown for the handwriting requests and toasts the failure text.
        activity.hideLoadingDialog();
        activity.toast(failureMessage);
    }
}
