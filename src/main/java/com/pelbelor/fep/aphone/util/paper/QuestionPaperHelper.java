/*
 * Loads the question list for a test paper or homework, and then opens the matching screen. Each
 * load method picks a request from the paper's type or progress and hands it to a
 * PaperLoadCallback that carries the user's saved answers. For homework, a first request fetches
 * the answers, and a second request, sent by loadResultQuestions, fetches the questions. The
 * callback attaches the answers to the questions by guid. fetchParentQuestions then drops some
 * items, folds sub-questions under their parent questions and starts QuestionPaperInfoActivity or
 * QuestionResultActivity. A factory that picks a question view from model_id and a helper that
 * pre-downloads question audio sit alongside.
 */
package com.pelbelor.fep.aphone.util.paper;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.question.QuestionPaperInfoActivity;
import com.pelbelor.fep.aphone.activity.question.QuestionResultActivity;
import com.pelbelor.fep.aphone.activity.question.QuestionScoreActivity;
import com.pelbelor.fep.aphone.dao.PaperDao;
import com.pelbelor.fep.aphone.dao.QUserAnswerDao;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.ui.question.ChooseQuestionView;
import com.pelbelor.fep.aphone.ui.question.GapFillingView;
import com.pelbelor.fep.aphone.ui.question.ListenQuestionView;
import com.pelbelor.fep.aphone.ui.question.ListenReadingView;
import com.pelbelor.fep.aphone.ui.question.QConversationView;
import com.pelbelor.fep.aphone.ui.question.QuestionSortView;
import com.pelbelor.fep.aphone.ui.question.QuestionView;
import com.pelbelor.fep.aphone.ui.question.SpeakQuestionView;
import com.pelbelor.fep.aphone.ui.question.TargetLinkView;
import com.pelbelor.fep.aphone.ui.question.TargetQuestionView;
import com.pelbelor.fep.aphone.ui.question.WordFillingView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.Logger;

/**
 * 习题加载Helper
 */
public class QuestionPaperHelper {

    /**
     * A negative value, so the score < 0 checks in routeByScore and loadPaperQuestions treat a
     * paper holding it as not yet scored.
     */
    public final static int SCORE_UNSCORED = -100;


    /**
     * 加载测试卷习题列表
     *
     * @param paper    目标习题答卷
     * @param guids    目标习题列表guid（全部）
     */
    public static void loadPaperQuestions(final BaseActivity activity, final PaperEntity paper, String[] guids, @Nullable String[] extraGuids) {

        //更新paper用户答题数据
        PaperEntity paperEntity = PaperDao.getInstance().findPaper(paper.paper_type, paper.business_id);
        // Copies saved progress (time taken and last question and sub-question positions) from the
        // local record onto the passed paper, which is the object the next screen receives.
        if (paperEntity != null) {
            paper.take_time = paperEntity.take_time;
            paper.last_question_index = paperEntity.last_question_index;
            paper.sub_question_last_index = paperEntity.sub_question_last_index;
        }

        List<QUserAnswerEntity> userAnswers = QUserAnswerDao.getInstance().findByPaper(paper);

        String[] userAnswerGuids = QUserAnswerDao.getInstance().extractQuestionGuids(userAnswers);

        // Saved answers on an unscored paper mean a paper in progress: only the answered guids are
        // requested, the guids argument is not used, and the callback fills in the answers.
        // Otherwise the decision passes to routeByScore.
        if (userAnswerGuids.length > 0 && paper.score < 0) {
            paper.score = SCORE_UNSCORED;
            List<String> guidList = new ArrayList<>(Arrays.asList(userAnswerGuids));
            activity.executeLoadingCanStop(RequestFactory.create(ApiRegistry.QUESTION_LIST_BY_GUIDS_REQUEST, guidList),
                    new PaperLoadCallback(paper, activity, userAnswers));
        } else {
            routeByScore(activity, paper, guids, extraGuids);
        }
    }

    public static void loadHomeworkQuestions(BaseActivity activity, PaperEntity paperEntity, int pageNo, int pageSize) {
        // New-style homework asks for a paged answer report. Older homework asks for answers by
        // homework type. Both callbacks start with an empty answer list, because the answers
        // arrive in the response and are passed on through loadResultQuestions.
        if(paperEntity.is_new_homework==1) {
            activity.executeLoadingCanStop(RequestFactory.create(ApiRegistry.HOMEWORK_QUESTION_REPORT_REQUEST,paperEntity.business_id,pageNo,pageSize),
                    new PaperLoadCallback(paperEntity, activity,new ArrayList<QUserAnswerEntity>()));
        } else {
            int homeworkType = 1;
            // Homework_Words maps to type 2, and every other paper type, including
            // Homework_Exercise, maps to type 1.
            switch (paperEntity.paper_type) {
                case Homework_Exercise:
                    homeworkType = 1;
                    break;
                case Homework_Words:
                    homeworkType = 2;
                    break;
                default:
                    homeworkType = 1;
                    break;

            }
            activity.executeLoadingCanStop(RequestFactory.create(ApiRegistry.HOMEWORK_ANSWER_REQUEST_77, paperEntity.business_id, homeworkType),
                    new PaperLoadCallback(paperEntity, activity, new ArrayList<QUserAnswerEntity>()));

        }
    }

    /**
     * 根据得分路由卷子去向（未评分加载习题，已评分进入得分页）
     *
     * @param paper    试卷
     * @param guids     题目列表
     */
    private static void routeByScore(final BaseActivity activity, final PaperEntity paper, String[] guids, @Nullable String[] extraGuids) {
        // A score of zero or more opens the score page directly, and no questions are loaded.
        if (paper.score < 0) {
            loadQuestionsByType(activity, paper, guids, extraGuids);
        } else {
            QuestionScoreActivity.start(activity, paper, null);
        }
    }

    /**
     * 根据试卷类型加载习题
     *
     * @param paper    目标试卷
     */
    public static void loadQuestionsByType(final BaseActivity activity, final PaperEntity paper, String[] guids, @Nullable String[] extraGuids) {
        // Stays null when the guids are empty or the paper type is not listed, and then no request
        // is sent; only the homework cases show a toast.
        Request request = null;
        switch (paper.paper_type) {
            case Homework_Exercise:
            case Homework_Exam:
                if (guids != null && guids.length != 0) {
                    List<String> guidList = new ArrayList<>(Arrays.asList(guids));
                    request = RequestFactory.create(ApiRegistry.QUESTION_LIST_BY_GUIDS_REQUEST, guidList);
                } else {
                    activity.toast("你请求的题目不存在，如有疑问请联系客户进行反馈");
                }
                break;
            case Homework_Words:
                if (guids == null || guids.length == 0) {
                    activity.toast("你请求的题目不存在，如有疑问请联系客服进行反馈");
                } else if (extraGuids == null || extraGuids.length == 0) {
                    List<String> guidList = new ArrayList<>(Arrays.asList(guids));
                    request = RequestFactory.create(ApiRegistry.QUESTION_LIST_BY_WORD_IDS_REQUEST, guidList);
                } else {
                    // With extra ids present, both arrays must hold decimal integers, because
                    // Integer.valueOf throws NumberFormatException on anything else.
                    List<Integer> wIds = new ArrayList<>();
                    for (String id : guids) {
                        wIds.add(Integer.valueOf(id));
                    }

                    List<Integer> uIds = new ArrayList<>();
                    for (String id : extraGuids) {
                        uIds.add(Integer.valueOf(id));
                    }
                    request = RequestFactory.create(ApiRegistry.QUESTION_LIST_REQUEST, wIds, uIds);
                }
                break;
            case Unit_Words:
                request = RequestFactory.create(ApiRegistry.WORD_QUESTION_LIST_BY_UNIT_REQUEST, paper.business_id);
                break;
            case Unit_Paper:
                request = RequestFactory.create(ApiRegistry.CATALOG_QUESTION_LIST_REQUEST, paper.business_id);
                break;
            default:
                break;
        }
        if (request != null) {
            // The callback gets no answer list, so fillAnswers does nothing on these fresh
            // question lists.
            activity.executeLoadingCanStop(request,
                    new PaperLoadCallback(paper, activity, null));
        }
    }

    /**
     * 加载做题结果页习题列表
     *
     * @param paper    目标习题答卷
     * @param list     用户答案列表
     */
    public static void loadResultQuestions(final BaseActivity activity, final PaperEntity paper, List<QUserAnswerEntity> list) {
        // The guids come from the answers, so the questions requested are exactly the ones the
        // user answered.
        String[] guids = QUserAnswerDao.getInstance().extractQuestionGuids(list);
        if (guids == null || guids.length == 0) {
            activity.toast("你请求的题目不存在，如有疑问请联系客户进行反馈");
        } else {
            List<String> guidList = new ArrayList<>(Arrays.asList(guids));
            activity.executeLoadingCanStop(RequestFactory.create(ApiRegistry.QUESTION_LIST_BY_GUIDS_REQUEST_80, guidList),
                    new PaperLoadCallback(paper, activity, list));
        }
    }

    /**
     * 习题加载回调
     */
    private static class PaperLoadCallback implements RequestCallback {

        /**
         * The same paper object passed to the load method; its fields set earlier, such as
         * progress and score, reach the activity that is started.
         */
        PaperEntity paper;
        BaseActivity activity;
        /**
         * Answers matched to questions by guid in fillAnswers; null when a fresh question list is
         * loaded.
         */
        List<QUserAnswerEntity> userAnswers;

        public PaperLoadCallback(PaperEntity paper, BaseActivity activity, List<QUserAnswerEntity> userAnswers) {
            this.paper = paper;
            this.activity = activity;
            this.userAnswers = userAnswers;
        }

        /**
         * 填充答案
         */
        private void fillAnswers(List<QInfoEntity> list) {
            // For each question, the first answer with an equal question_guid is attached, and
            // later answers with the same guid are ignored.
            if (list != null && userAnswers != null) {
                for (QInfoEntity question : list) {
                    for (QUserAnswerEntity answer : userAnswers) {
                        if (question.question_guid.equals(answer.question_guid)) {
                            question.setUserAnswer(answer);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * 填充答案
         */
        private void fillHomeworkAnswers(List<QInfoEntity> list) {
            // Matches exactly like fillAnswers; onSuccess calls this one only when is_new_homework
            // is 1.
            if (list != null && userAnswers != null) {
                for (QInfoEntity question : list) {
                    for (QUserAnswerEntity answer : userAnswers) {
                        if (question.question_guid.equals(answer.question_guid)) {
                            question.setUserAnswer(answer);
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onSuccess(Request request, Response response) {
            if (activity != null) {
                // The loading dialog is hidden before the response is checked, so both success and
                // error replies close it.
                activity.hideLoadingDialog();
            }
            if (response.isSuccess()) {
                switch (request.getType()) {
                    case ApiRegistry.QUESTION_LIST_REQUEST:
                    case ApiRegistry.QUESTION_LIST_BY_GUIDS_REQUEST:
                    case ApiRegistry.QUESTION_LIST_BY_WORD_IDS_REQUEST:
                    case ApiRegistry.WORD_QUESTION_LIST_BY_UNIT_REQUEST:
                    case ApiRegistry.CATALOG_QUESTION_LIST_REQUEST:
                        List<QInfoEntity> list = (List<QInfoEntity>) response.getData();
                        // Answers must be attached before fetchParentQuestions, which filters and
                        // regroups these same question objects.
                        fillAnswers(list);

                        //填充父题
                        fetchParentQuestions(activity, list, new QuestionListCallback() {
                            @Override
                            public void onQuestionsLoaded(List<QInfoEntity> questions) {
                                QuestionPaperInfoActivity.start(activity, paper, questions);
                                // When the load started from the score page, that page is closed,
                                // so going back from the question screen skips it.
                                if (activity instanceof QuestionScoreActivity) {
                                    activity.finish();
                                }
                            }
                        });
                        break;

                    case ApiRegistry.HOMEWORK_ANSWER_REQUEST_77:
                        List<QUserAnswerEntity> homeworkAnswers = (List<QUserAnswerEntity>) response.getData();
                        if (homeworkAnswers != null && homeworkAnswers.size() != 0) {
                            // This sends the second request of the homework flow. The reply
                            // arrives as QUESTION_LIST_BY_GUIDS_REQUEST_80 in a new callback that
                            // carries these answers.
                            loadResultQuestions(activity, paper, homeworkAnswers);
                            activity.hideLoadingDialog();
                        } else {
                            activity.toast("获取题目失败");
                        }
                        break;
                    case ApiRegistry.HOMEWORK_QUESTION_REPORT_REQUEST:
                        List<QUserAnswerEntity> homeworks = (List<QUserAnswerEntity>) response.getData();
                        // An empty report also ends the flow with a toast, and no question request
                        // is sent.
                        if (homeworks == null || homeworks.isEmpty()) {
                            activity.toast("获取题目失败");
                            activity.hideLoadingDialog();
                        } else {
                            loadResultQuestions(activity, paper, homeworks);
                        }
                        break;

                    case ApiRegistry.QUESTION_LIST_BY_GUIDS_REQUEST_80:
                        List<QInfoEntity> questions = (List<QInfoEntity>) response.getData();
                        if (paper.is_new_homework == 1) {//新版作业
                            fillHomeworkAnswers(questions);
                        } else {
                            fillAnswers(questions);
                        }
                        // Uses the same parent grouping as a fresh load, but opens the result
                        // screen instead of the question screen.
                        fetchParentQuestions(activity, questions, new QuestionListCallback() {
                            @Override
                            public void onQuestionsLoaded(List<QInfoEntity> questions) {
                                QuestionResultActivity.start(activity, questions, paper);
                            }
                        });
                        break;
                }
            } else if (activity != null) {
                // A failed reply only shows the server's message, and no screen is started.
                activity.toast(response.getMessage());
            }
        }

        @Override
        public void onFailure(Request request, String error) {
            if (activity != null) {
                activity.hideLoadingDialog();
                // A network failure shows the error text, and the loading flow stops here.
                activity.toast(error);
            }
        }
    }

    /**
     * 工厂方法创建QView
     */
    public static QuestionView createQuestionView(Context context, QInfoEntity q,
            QStateEntity state) {
        QuestionView v = null;

        // Several codes share a view: 4 and 14 use ListenQuestionView, 5 and 6 use
        // ChooseQuestionView, and 9 and 12 use QuestionSortView.
        switch (q.model_id) {
            case 2:
                v = TargetLinkView.create(context);
                break;
            case 3:
                v = TargetQuestionView.create(context);
                break;
            case 4:
                v = ListenQuestionView.newInstance(context);
                break;
            case 5:
                v = ChooseQuestionView.newInstance(context);
                break;
            case 6:
                v = ChooseQuestionView.newInstance(context);
                break;
            case 7:
                v = WordFillingView.create(context);
                break;
            case 8:
                v = GapFillingView.create(context);
                break;
            case 9:
                v = QuestionSortView.create(context);
                break;
            case 11:
                v = QConversationView.create(context);
                break;
            case 12:
                v = QuestionSortView.create(context);
                break;
            case 13:
                v = SpeakQuestionView.create(context);
                break;
            case 14:
                v = ListenQuestionView.newInstance(context);
                break;
            case 15:
                v = ListenReadingView.create(context);
                break;
            default:
                v = null;
                break;
        }
        // The question and its state are bound here, so callers receive a ready view.
        v.bindQuestion(q, state);

        return v;
    }

    /**
     * 获取parentId
     */
    public static void fetchParentQuestions(final BaseActivity activity,
            final List<QInfoEntity> questionList,
            final QuestionListCallback callback) {
        // Changes the passed list in place. Items with classify 2 are removed, and the distinct
        // non-empty parent guids of the rest are collected. If any parents exist, they are fetched
        // before the callback runs; otherwise the callback gets the filtered list at once.
        Set<String> parentIds = new HashSet<>();
        Iterator<QInfoEntity> it = questionList.iterator();
        while (it.hasNext()) {
            QInfoEntity question = it.next();
            if (question.classify == 2) {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // list.remove would cause during this loop.
                it.remove();
            } else {
                if (!TextUtils.isEmpty(question.parent_guid)) {
                    parentIds.add(question.parent_guid);
                }
            }
        }
        // With a null activity, no request can be sent, so the list goes to the callback without
        // parent grouping.
        if (parentIds.size() > 0 && activity != null) {
            activity.execute(RequestFactory.create(ApiRegistry.QUESTION_LIST_BY_GUIDS_REQUEST,
                    new ArrayList<>(parentIds)), new RequestCallback() {
                @Override public void onSuccess(Request request, Response response) {
                    activity.hideLoadingDialog();
                    if (response.isSuccess()) {
                        ArrayList<QInfoEntity> parents = (ArrayList<QInfoEntity>) response.getData();
                        attachSubQuestions(questionList, parents, callback);
                    } else {
                        activity.toast(response.getMessage());
                    }
                }

                // When the parent request fails, the callback is never called, so no screen opens.
                @Override public void onFailure(Request request, String error) {
                    activity.hideLoadingDialog();
                    activity.toast(error);
                }
            });
        } else {
            if (callback != null) {
                callback.onQuestionsLoaded(questionList);
            }
        }
    }

    private static void attachSubQuestions(List<QInfoEntity> questionList,
            List<QInfoEntity> parentList, QuestionListCallback callback) {
        // Insertion order sets the final order: each parent takes the place of its first child,
        // and adding the same parent object again changes nothing. For example, [A, B(parent P),
        // C(parent P), D] becomes [A, P, D], with B and C in P's subQuestionList.
        LinkedHashSet<QInfoEntity> datas = new LinkedHashSet<>();
        if (parentList != null && parentList.size() > 0) {
            for (QInfoEntity question : questionList) {
                // Only classify 3 items are grouped; a classify 3 item whose parent is missing
                // from the reply stays in the list on its own.
                if (question.classify == 3) {
                    QInfoEntity parent = findParentQuestion(parentList, question);
                    if (parent != null) {
                        datas.add(parent);
                        // Appends to the parent object that came from the server reply, so the
                        // children keep the order they had in questionList.
                        parent.subQuestionList.add(question);
                    } else {
                        datas.add(question);
                    }
                } else {
                    datas.add(question);
                }
            }
        } else {// 服务器没有返回父题
            datas.addAll(questionList);
        }
        if (callback != null) {
            callback.onQuestionsLoaded(new ArrayList<>(datas));
        }
    }

    private static QInfoEntity findParentQuestion(List<QInfoEntity> parentList, QInfoEntity child) {
        QInfoEntity target = null;
        for (int i = 0; i < parentList.size(); i++) {
            // Linear search that returns the first parent whose guid equals the child's
            // parent_guid, or null if there is none.
            if (parentList.get(i).question_guid.equals(child.parent_guid)) {
                target = parentList.get(i);
                break;
            }
        }
        return target;
    }

    public interface QuestionListCallback {
        /**
         * Receives the final list, with parents and standalone questions, once loading and
         * grouping are done.
         */
        void onQuestionsLoaded(List<QInfoEntity> question);
    }

    /**
     * 缓存题目中的音频
     */
    public static void cacheQuestionAudio(List<QInfoEntity> qInfoEntities) {
        if (qInfoEntities == null || qInfoEntities.size() == 0) return;

        ArrayList<String> wordIds = new ArrayList<>();
        ArrayList<ResourceFileEn> resourceFileEns = new ArrayList<>();
        for (QInfoEntity entity : qInfoEntities) {
            // Only questions whose detail has a non-empty trunk audio URL are queued, and each is
            // queued as type 2 with id 0.
            if (entity.getQuestionDetail() != null
                    && !TextUtils.isEmpty(entity.getQuestionDetail().trunk.audio_url)) {
                ResourceFileEn resourceFileEn = new ResourceFileEn();
                resourceFileEn.type = 2;
                resourceFileEn.id = 0;
                resourceFileEn.url = entity.getQuestionDetail().trunk.audio_url;
                resourceFileEns.add(resourceFileEn);
                wordIds.add(entity.question_guid);
            }
        }
        if (resourceFileEns.size() == 0) {
            return;
        }

        // Sorting before hashing makes the download id depend only on the set of guids and not
        // their order: ["b","a"] and ["a","b"] both hash the string "[a, b]".
        Collections.sort(wordIds);
        int downloadId = Arrays.toString(wordIds.toArray()).hashCode();
        Logger.log("下载", "题目列表生成的下载id = " + downloadId);
        DownloadManager.getInstance(downloadId)
                .enableAutoRelease()
                .startDownload(resourceFileEns, null);
    }
}
