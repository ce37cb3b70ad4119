/*
 * Turns a navigation instruction (a JumpOpEntity, usually decoded from a message's jump_op JSON)
 * into opening the screen its op_type selects, then optionally finishing the calling activity.
 * handleMessage decodes and filters the message, and jump does the routing in one switch. Some
 * targets are checked against a CoursePurview permission key first; a failed check shows a
 * member-required dialog instead. When the context is not a BaseActivity, several cases hand the
 * whole entity to FrameActivity through preferences. Two cases first fetch data over the network
 * and finish the caller from a callback, and two more read a static series list that
 * setCourseSeries must fill beforehand.
 */
package com.pelbelor.fep.aphone.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.activity.abctime.ABCBookListActivity;
import com.pelbelor.fep.aphone.activity.course.CourseOrchardPreviewActivity;
import com.pelbelor.fep.aphone.activity.course.HomeExtraCourseOrchardActivity;
import com.pelbelor.fep.aphone.activity.course.PracticeListActivity;
import com.pelbelor.fep.aphone.activity.course.StudyGuideActivity;
import com.pelbelor.fep.aphone.activity.course.UnitPartListActivity;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.activity.dubbing.DubActivity;
import com.pelbelor.fep.aphone.activity.dubbing.DubSeriesDetailActivity;
import com.pelbelor.fep.aphone.activity.dubbing.UserDubActivity;
import com.pelbelor.fep.aphone.activity.feedback.CollectionWrongQuestionActivity;
import com.pelbelor.fep.aphone.activity.home.MultipleChooseBookActivity;
import com.pelbelor.fep.aphone.activity.mclass.ClassMainActivity;
import com.pelbelor.fep.aphone.activity.mclass.ClassMessageActivity;
import com.pelbelor.fep.aphone.activity.mclass.StudentInfoFragmentActivity;
import com.pelbelor.fep.aphone.activity.me.ChooseClassActivity;
import com.pelbelor.fep.aphone.activity.me.MeSettingActivity;
import com.pelbelor.fep.aphone.activity.me.MeUpdatePwdActivity;
import com.pelbelor.fep.aphone.activity.me.MeUpdateTelActivity;
import com.pelbelor.fep.aphone.activity.me.MeUserInfoActivity;
import com.pelbelor.fep.aphone.activity.me.MsgDetailActivity;
import com.pelbelor.fep.aphone.activity.study.HomeworkDetailActivity;
import com.pelbelor.fep.aphone.activity.study.PaperTestActicity;
import com.pelbelor.fep.aphone.activity.study.ReadBookActivity;
import com.pelbelor.fep.aphone.activity.study.ReadBookCampaignActivity;
import com.pelbelor.fep.aphone.activity.study.SpokenMainActivity;
import com.pelbelor.fep.aphone.activity.study.SpokenPkRecordActivity;
import com.pelbelor.fep.aphone.activity.study.StudyToolsActivity;
import com.pelbelor.fep.aphone.config.CoursePurview;
import com.pelbelor.fep.aphone.config.ExerciseType;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.entity.JumpOpEntity;
import com.pelbelor.fep.aphone.entity.MessageEn;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.entity.course.CourseSerieEntity;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;

import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;
import zhl.common.request.Request;
import zhl.common.utils.JsonHp;

/**
 * Holds only static methods; the one piece of shared state is the courseSeries list, which is read
 * by op_type 31 and 32 and written only through setCourseSeries.
 */
public class JumpOpHandler {

    /**
     * Fallback for cases that need a BaseActivity but got another kind of context: the pending
     * jump is stored as JSON and the main FrameActivity is opened, so the stored instruction can
     * be read back from there.
     */
    private static void openFrameWithAd(Context context, JumpOpEntity entity) {
        // The key must match whatever reads the pending jump back; the entity is overwritten on
        // each call, so only the latest one is kept.
        AppPrefKeys.putString(context, "KEY_OPEN_AD_INFO", JsonHp.getGson().toJson(entity));
        Intent intent = new Intent();
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
        // activity, which is the only way this path is reached from jump.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, FrameActivity.class);
        context.startActivity(intent);
    }

    /**
     * Does nothing for a null message, an empty jump_op, or JSON that does not parse; isFinish
     * asks that the calling activity be closed once the target screen has been started.
     */
    public static void handleMessage(Context context, MessageEn message, boolean isFinish) {
        if (message != null) {
            if (!TextUtils.isEmpty(message.jump_op)) {
                JumpOpEntity jumpOpEntity = null;

                // A Gson parse error leaves jumpOpEntity null, so the message is silently dropped
                // instead of throwing to the caller.
                try {
                    jumpOpEntity = JsonHp.getGson().fromJson(message.jump_op, JumpOpEntity.class);
                } catch (Exception e) {
                    // a malformed jump_op is ignored
                }

                if (jumpOpEntity != null) {
                    // Type 13 is handled only here because it needs the whole message, not just
                    // the entity; passing an entity with op_type 13 straight to jump falls into
                    // the default branch and does nothing.
                    if (jumpOpEntity.op_type == 13) {
                        MsgDetailActivity.start(context, message);
                        if (isFinish && context instanceof BaseActivity) {
                            ((BaseActivity) context).finish();
                        }
                    } else {
                        jump(context, jumpOpEntity, isFinish);
                    }
                }
            }
        }
    }

    /**
     * Each case starts its target and then finishes the caller only when isFinish is set and the
     * context is a BaseActivity, since finish is called through that cast. A null entity and
     * unknown op_type values are ignored. Cases 19 and 23 are asynchronous: they return right away
     * and leave the finish to RequestCallback.
     */
    public static void jump(Context context, JumpOpEntity jumpOpEntity, boolean isFinish) {
        if (jumpOpEntity != null) {
            // The meaning of source_id depends on op_type: a unit id in case 1, a homework id in
            // 4, a catalog id in 23, a series_type in 31 and 32, and so on.
            switch (jumpOpEntity.op_type) {
                case 1://今日说
                    // Permission-gated cases follow one pattern: with a BaseActivity check the
                    // purview key, then open the screen or show the member dialog; with any other
                    // context defer to openFrameWithAd without checking the permission here.
                    if (context instanceof BaseActivity) {
                        if (CoursePurview.hasPurview("ZHL_ORALTEST")) {
                            int grdId = jumpOpEntity.grade_id;
                            int volId = jumpOpEntity.volume_id;
                            // For this op_type source_id carries the unit, passed alongside grade,
                            // volume and book_type.
                            int unitId = jumpOpEntity.source_id;
                            //跳到说试题详情
                            SpokenMainActivity.startWithCourse(context, grdId, volId, jumpOpEntity.book_type, unitId);
                            if (isFinish) {
                                ((BaseActivity) context).finish();
                            }
                        } else {
                            // The caller is not finished when the permission is missing, even with
                            // isFinish set, so the dialog stays on the current screen.
                            AppDialogs.showMemberRequiredDialog(context, false, null);
                        }

                    } else {
                        openFrameWithAd(context, jumpOpEntity);
                    }
                    break;
                case 2:
                    UnitPartListActivity.start(context, 10);
                    if (isFinish && context instanceof BaseActivity) {
                        ((BaseActivity) context).finish();
                    }
                    break;
                case 3://考试题
                    if (context instanceof BaseActivity) {
                        if (CoursePurview.hasPurview("ZHL_EXAMINATION")) {
                            PaperTestActicity.start(context);
                            if (isFinish) {
                                ((BaseActivity) context).finish();
                            }
                        } else {
                            AppDialogs.showMemberRequiredDialog(context, false, null);
                        }

                    } else {
                        openFrameWithAd(context, jumpOpEntity);
                    }

                    break;
                case 4: //作业
                    HomeworkDetailActivity.start(context, jumpOpEntity.source_id);
                    if (isFinish && context instanceof BaseActivity) {
                        ((BaseActivity) context).finish();
                    }
                    break;
                case 5:
                    // Cases 5 and 8 both open FrameActivity and differ only in the fragment index
                    // passed (2 here, 3 in case 8).
                    FrameActivity.startAtFragment(context, 2);
                    if (isFinish && context instanceof BaseActivity) {
                        ((BaseActivity) context).finish();
                    }
                    break;
                case 6://点读书
                    if (context instanceof BaseActivity) {
                        if (CoursePurview.hasPurview("ZHL_DIANDU_BOOK")) {
                            ReadBookActivity.launchWithIds(context, jumpOpEntity.grade_id, jumpOpEntity.volume_id, jumpOpEntity.book_type);
                            if (isFinish) {
                                ((BaseActivity) context).finish();
                            }
                        } else {
                            AppDialogs.showMemberRequiredDialog(context, false, "ZHL_DIANDU_BOOK");
                        }

                    } else {
                        openFrameWithAd(context, jumpOpEntity);
                    }

                    break;
                case 7://点读练习
                    if (context instanceof BaseActivity) {
                        if (CoursePurview.hasPurview("ZHL_DIANDU_EXERCISE")) {
                            ReadBookCampaignActivity.launchWithIds(context, jumpOpEntity.grade_id, jumpOpEntity.volume_id, jumpOpEntity.book_type);
                            if (isFinish) {
                                ((BaseActivity) context).finish();
                            }
                        } else {
                            AppDialogs.showMemberRequiredDialog(context, false, "ZHL_DIANDU_BOOK");
                        }

                    } else {
                        openFrameWithAd(context, jumpOpEntity);
                    }
                    break;
                case 8:
                    FrameActivity.startAtFragment(context, 3);
                    if (isFinish && context instanceof BaseActivity) {
                        ((BaseActivity) context).finish();
                    }
                    break;
                case 9://配音作品详情
                    UserDubActivity.start(context, jumpOpEntity.source_id);
                    if (isFinish && context instanceof BaseActivity) {
                        ((BaseActivity) context).finish();
                    }
                    break;
                case 10://配音课程详情
                    DubActivity.startFromCatalogId(context, jumpOpEntity.source_id);
                    if (isFinish && context instanceof BaseActivity) {
                        ((BaseActivity) context).finish();
                    }
                    break;
                case 11:
                    // A source_id of -1 means no target, and then the case neither opens anything
                    // nor finishes the caller; case 12 uses the same rule.
                    if (jumpOpEntity.source_id != -1) {
                        UnitPartListActivity.start(context, jumpOpEntity.source_id);
                        if (isFinish && context instanceof BaseActivity) {
                            ((BaseActivity) context).finish();
                        }
                    }

                    break;
                case 12://专题
                    if (jumpOpEntity.source_id != -1) {
                        PracticeListActivity.startForType(context, jumpOpEntity.source_id);
                        if (isFinish && context instanceof BaseActivity) {
                            ((BaseActivity) context).finish();
                        }
                    }

                    break;
                case 14://打开链接
                    // Opens redirect_url inside the app's own web view, unlike case 33 which hands
                    // the same field to an external viewer.
                    CommonWebViewActivity.start(context, jumpOpEntity.redirect_url, true);
                    if (isFinish && context instanceof BaseActivity) {
                        ((BaseActivity) context).finish();
                    }
                    break;
                case 15://pk详情页面
                    SpokenPkRecordActivity.start(context);
                    if (isFinish && context instanceof BaseActivity) {
                        ((BaseActivity) context).finish();
                    }
                    break;
                case 16://班级消息
                    ClassMessageActivity.start(context);
                    if (isFinish && context instanceof BaseActivity) {
                        ((BaseActivity) context).finish();
                    }
                    break;
                case 17://班级
                    ClassMainActivity.start(context);
                    if (isFinish && context instanceof BaseActivity) {
                        ((BaseActivity) context).finish();
                    }
                    break;
                case 18://个人名片
                    MeUserInfoActivity.start(context);
                    if (isFinish && context instanceof BaseActivity) {
                        ((BaseActivity) context).finish();
                    }
                    break;
                case 19:
                    // The loading dialog stays up until RequestCallback hides it in onSuccess or
                    // onFailure.
                    if (context instanceof BaseActivity) {
                        ((BaseActivity) context).showLoadingDialog();
                    }

                    // loads the user, then opens class selection in the callback
                    RequestSender.send(RequestFactory.create(ApiRegistry.STUDENT_INFO_REQUEST), new RequestCallback(context, isFinish));

                    break;
                case 20://设置
                    MeSettingActivity.start(context);
                    if (isFinish && context instanceof BaseActivity) {
                        ((BaseActivity) context).finish();
                    }
                    break;
                case 21://学生详情
                    StudentInfoFragmentActivity.start(context, OwnApplicationLike.getUserId());
                    if (isFinish && context instanceof BaseActivity) {
                        ((BaseActivity) context).finish();
                    }
                    break;
                case 22://我的课本
                    MultipleChooseBookActivity.start(context, 2);
                    if (isFinish && context instanceof BaseActivity) {
                        ((BaseActivity) context).finish();
                    }
                    break;
                case 23://学习指导
                    // Captured here because the request needs the catalog id; the study guide
                    // opens only after the catalog response arrives.
                    int catalogId = jumpOpEntity.source_id;
                    if (context instanceof BaseActivity) {
                        ((BaseActivity) context).showLoadingDialog();
                    }
                    // isFinish is passed on so the caller is finished only after a successful
                    // response, not now.
                    RequestSender.send(RequestFactory.create(ApiRegistry.COURSE_CATALOG_REQUEST, catalogId), new RequestCallback(context, isFinish));

                    break;
                case 24://单元测试
                    // The null test is covered by instanceof as well, since instanceof is false
                    // for null; a null context therefore goes to the else branch.
                    if (context != null && context instanceof BaseActivity) {
                        if (CoursePurview.hasPurview("ZHL_EXAMINATION")) {
                            // The paper is built from the unit paper exercise type and source_id,
                            // and QuestionPaperHelper then loads its questions with the activity
                            // as host.
                            PaperEntity paperEntity = new PaperEntity(ExerciseType.Unit_Paper, jumpOpEntity.source_id, 0);
                            QuestionPaperHelper.loadPaperQuestions((BaseActivity) context, paperEntity, null, null);

                            // Unlike cases 19 and 23, the caller here is finished right after the
                            // load is started, without waiting for it to complete.
                            if (isFinish) {
                                ((BaseActivity) context).finish();
                            }
                        } else {
                            AppDialogs.showMemberRequiredDialog(context, false, "ZHL_EXAMINATION");
                        }

                    } else {
                        // The log tag only labels the entry; the real work is the FrameActivity
                        // fallback below.
                        Log.e("MyMessageReceiver", "start main");
                        openFrameWithAd(context, jumpOpEntity);
                    }
                    break;
                case 25://错题本
                    if (context != null && context instanceof BaseActivity) {
                        if (CoursePurview.hasPurview("ZHL_DROP_POINTS")) {
                            CollectionWrongQuestionActivity.start(context);
                            if (isFinish) {
                                ((BaseActivity) context).finish();
                            }
                        } else {
                            AppDialogs.showMemberRequiredDialog(context, false, "ZHL_DROP_POINTS");
                        }

                    } else {
                        Log.e("MyMessageReceiver", "start main");
                        openFrameWithAd(context, jumpOpEntity);
                    }
                    break;
                case 26:
                    if (context != null && context instanceof BaseActivity) {
                        StudyToolsActivity.start(context);
                        if (isFinish) {
                            ((BaseActivity) context).finish();
                        }
                    } else {
                        Log.e("MyMessageReceiver", "start main");
                        openFrameWithAd(context, jumpOpEntity);
                    }
                    break;
                case 27://修改手机号
                    // Cases 27 to 30, 33 and 34 have no fallback: with a context that is not a
                    // BaseActivity they do nothing at all.
                    if (context != null && context instanceof BaseActivity) {
                        MeUpdateTelActivity.start(context);
                        if (isFinish) {
                            ((BaseActivity) context).finish();
                        }
                    }
                    break;
                case 28:// 修改密码
                    if (context != null && context instanceof BaseActivity) {
                        MeUpdatePwdActivity.start(context);
                        if (isFinish) {
                            ((BaseActivity) context).finish();
                        }
                    }
                    break;
                case 29:
                    if (context != null && context instanceof BaseActivity) {
                        CourseOrchardPreviewActivity.start(context, jumpOpEntity.source_id);
                        if (isFinish) {
                            ((BaseActivity) context).finish();
                        }
                    }
                    break;
                case 30:// 课外拓展列表
                    if (context != null && context instanceof BaseActivity) {
                        HomeExtraCourseOrchardActivity.start(context);
                        if (isFinish) {
                            ((BaseActivity) context).finish();
                        }
                    }
                    break;
                case 31:// 知识专题列表
                case 32:// 阅读配音列表
                    // courseSeries comes only from setCourseSeries; if it was never set, or is
                    // empty, both op_types do nothing and the caller is not finished.
                    if (courseSeries != null && context != null && context instanceof BaseActivity) {
                        if (courseSeries.size() > 0) {
                            // Example: with series whose series_type values are 3 and 5 and a
                            // source_id of 5, the second series is opened; with a source_id of 7
                            // no series matches and nothing happens.
                            for (CourseSerieEntity entity : courseSeries) {
                                if (entity.series_type == jumpOpEntity.source_id) {
                                    // One loop serves both cases; op_type 31 opens the practice
                                    // list for the series and 32 opens the dubbing series detail.
                                    if (jumpOpEntity.op_type == 31) {
                                        PracticeListActivity.startForSeries(context, entity);
                                    } else if (jumpOpEntity.op_type == 32) {
                                        DubSeriesDetailActivity.start(context, entity);
                                    }
                                    if (isFinish) {
                                        ((BaseActivity) context).finish();
                                    }
                                    // This break leaves only the for loop, so the first matching
                                    // series wins; the break after the loop then ends the switch
                                    // case.
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case 33:// 跳转到系统浏览器
                    if (context != null && context instanceof BaseActivity) {
                        Intent intent = new Intent();
                        // A plain VIEW intent lets the system choose the app that handles the URL,
                        // so this leaves the app rather than using CommonWebViewActivity.
                        intent.setAction("android.intent.action.VIEW");
                        intent.setData(Uri.parse(jumpOpEntity.redirect_url));
                        context.startActivity(intent);
                        if (isFinish) {
                            ((BaseActivity) context).finish();
                        }
                    }
                    break;
                case 34:// abc阅读绘本列表
                    if (context != null && context instanceof BaseActivity) {
                        ABCBookListActivity.start(context);
                        if (isFinish) {
                            ((BaseActivity) context).finish();
                        }
                    }
                    break;
                // Unknown op_type values, and 13 (which is handled in handleMessage), fall here
                // and are ignored.
                default:
                    break;
            }
        }
    }

    /**
     * Static, so one list is shared by every caller for the life of the process, and each call to
     * setCourseSeries replaces it.
     */
    private static List<CourseSerieEntity> courseSeries;

    /**
     * Must be called with the current series before op_type 31 or 32 can jump anywhere; the list
     * is stored as given, not copied.
     */
    public static void setCourseSeries(List<CourseSerieEntity> seriesList) {
        courseSeries = seriesList;
    }

    /**
     * Single-use completion handler for the network requests made in cases 19 and 23; one instance
     * is created per request and routes the result by request type.
     */
    private static class RequestCallback implements zhl.common.request.RequestCallback {

        private Context context;
        private boolean finishOnSuccess;

        /**
         * finishOnSuccess carries jump's isFinish so the caller is closed only once the response
         * has arrived and succeeded.
         */
        private RequestCallback(Context context, boolean finishOnSuccess) {
            this.context = context;
            this.finishOnSuccess = finishOnSuccess;
        }

        @Override
        public void onSuccess(Request request, Response response) {
            // Both callbacks hide the loading dialog first, matching the showLoadingDialog call
            // made before the request was sent.
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).hideLoadingDialog();
            }

            // When the response is not successful nothing is opened, the caller is not finished,
            // and no message is shown.
            if (response.isSuccess()) {
                // The request type says which of the two deferred jumps this response belongs to;
                // any other type opens nothing but still reaches the finish check below.
                switch (request.getType()) {
                    case ApiRegistry.COURSE_CATALOG_REQUEST:
                        CourseCatalogEntity bookInfoWrapper = (CourseCatalogEntity) response.getData();
                        if (bookInfoWrapper != null) {
                            StudyGuideActivity.launchFromCatalog(context, bookInfoWrapper);
                        }
                        break;
                    case ApiRegistry.STUDENT_INFO_REQUEST:
                        UserEntity mUser = (UserEntity) response.getData();
                        if (mUser != null) {
                            // The fetched user is logged in first, so the class selection screen
                            // opened next sees the updated user.
                            OwnApplicationLike.loginUser(mUser);
                            ChooseClassActivity.start(context);
                        }
                        break;
                }

                // Runs for any successful response, even when the data was null and no screen was
                // opened, so the caller can close without a new screen appearing.
                if (finishOnSuccess && context instanceof BaseActivity) {
                    ((BaseActivity) context).finish();
                }
            }
            // Clearing the field drops the callback's hold on the activity after the response,
            // which also means an instance cannot be reused for another request.
            context = null;
        }

        @Override
        public void onFailure(Request request, String error) {
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).hideLoadingDialog();
            }
            // The error text from the request layer is shown to the user as is, using the context
            // kept from the original jump.
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            context = null;
        }
    }
}
