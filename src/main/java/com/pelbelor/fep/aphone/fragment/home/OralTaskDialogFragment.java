/*
 * Shows a near full-screen dialog listing reward tasks, fetched with a REWARD_NOTICE_LIST_REQUEST
 * and drawn by the inner TaskAdapter. The dialog is built once in onCreateDialog, which also
 * subscribes to EventBus, so any IntValueEvent refetches the list until dismissal unsubscribes.
 * Results arrive in onSuccess or onFailure, which replace the static task list and refresh the
 * adapter, or show a tip through the loading view. Each row's go button carries its task type as a
 * tag, and handleTaskAction turns that type into a screen to open, a membership prompt or a
 * join-class prompt.
 */
package com.pelbelor.fep.aphone.fragment.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.activity.course.UnitPartListActivity;
import com.pelbelor.fep.aphone.activity.me.ChooseClassActivity;
import com.pelbelor.fep.aphone.activity.me.MeSettingActivity;
import com.pelbelor.fep.aphone.activity.me.MeSignInActivity;
import com.pelbelor.fep.aphone.activity.me.MeUserInfoActivity;
import com.pelbelor.fep.aphone.activity.study.PaperTestActicity;
import com.pelbelor.fep.aphone.activity.study.SpokenMainActivity;
import com.pelbelor.fep.aphone.config.CoursePurview;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.event.IntValueEvent;
import com.pelbelor.fep.aphone.entity.GlodTaskEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;

import zhl.common.base.BaseDialogFragment;
import zhl.common.request.RequestCallback;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

public class OralTaskDialogFragment extends BaseDialogFragment implements RequestCallback {

    private Dialog dialog;

    private String title = "";

    /**
     * Static, so it is shared by every instance and outlives a dismissal: a reopened dialog shows
     * the last fetched tasks at once and skips the loading message while a fresh request runs.
     */
    private static ArrayList<GlodTaskEntity> taskList = new ArrayList<>();

    private ConfirmDialog noClassDialog;

    /**
     * Highest task type that gets a visible go button; rows with a larger type show text only.
     */
    private static final int taskTypeCode = 12;

    private TaskAdapter adapter;

    @ViewInject(R.id.rl_loading)
    private RequestLoadingView loadingView;

    @ViewInject(R.id.list_view)
    private ListView listView;

    @ViewInject(R.id.iv_close)
    private View closeButton;

    @ViewInject(R.id.tv_title)
    private TextView titleView;

    public OralTaskDialogFragment() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built and the views are injected only once per fragment instance, so the
        // EventBus registration and the first request also run only once.
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.dim_dialog);
            dialog.setContentView(R.layout.oral_task_dialog_ft);
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().getAttributes().width = DisplayUtils.getScreenWidth(getActivity());
            // Height is 1050/1334 of the screen height; a 1920 px tall screen gives 1920 * 1050 /
            // 1334f = 1511.2, truncated to 1511.
            dialog.getWindow().getAttributes().height = (int) (DisplayUtils.getScreenHeight(getActivity())
                    * 1050 / 1334f);
            // Injection must come before initComponentEvent and initComponentValue, because both
            // use the injected views.
            ViewUtils.inject(this, dialog.getWindow().getDecorView());

            EventBus.getDefault().register(this);

            initComponentEvent();
            initComponentValue();

        }
        return dialog;
    }

    public void showWithTitle(FragmentActivity activity, String title) {
        this.title = title;
        // The title must be set before the dialog is created, since initComponentValue reads it
        // only at that point.
        super.showDialog(activity);
    }

    @Override
    public void dismiss() {
        EventBus.getDefault().unregister(this);
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Covers dismissals that bypass dismiss(), such as the back key, while the check avoids a
        // second unregister after dismiss() has already run.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDismiss(dialogInterface);
    }

    @Override
    public void initComponentEvent() {
        closeButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        // Short titles get a larger size: a 5-character title is drawn at 22, while a 6-character
        // one keeps the layout's size; an empty title also counts as short.
        if (title.length() < 6) {
            titleView.setTextSize(22);
        }
        titleView.setText(title);
        adapter = new TaskAdapter();
        listView.setAdapter(adapter);

        // Retry shows the loading message again and then reissues the same request, with this
        // fragment as the callback.
        loadingView.init(new RequestLoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadingView.showLoading("正在加载任务，请稍候...");
                execute(RequestFactory.create(ApiRegistry.REWARD_NOTICE_LIST_REQUEST), OralTaskDialogFragment.this);
            }
        });

        // The loading message appears only when nothing is cached; otherwise the old list stays
        // visible while the request refreshes it.
        if (taskList == null || taskList.size() == 0)
            loadingView.showLoading("正在加载任务，请稍候...");

        execute(RequestFactory.create(ApiRegistry.REWARD_NOTICE_LIST_REQUEST), this);
    }

    /**
     * Any IntValueEvent, whatever its value, triggers a refetch; the MainThread suffix makes
     * EventBus deliver it on the UI thread.
     */
    public void onEventMainThread(IntValueEvent event) {
        execute(RequestFactory.create(ApiRegistry.REWARD_NOTICE_LIST_REQUEST), this);
    }

    @Override
    public void onClick(View v) {
        Object tag;
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.btn_go:
                // The tag holds the task type that getView stored on this button.
                tag = (Integer) v.getTag();
                handleTaskAction((Integer) tag);
                break;
            default:
                break;
        }
    }

    private void handleTaskAction(Integer type) {
        // Types not listed, such as 4 or 7, do nothing. The dialog stays open after the
        // purview-checked branches and while the join-class prompt is shown; the other branches
        // close it after starting their screen.
        switch (type) {
            case 1:
                MeSignInActivity.start(getActivity());
                dismiss();
                break;
            case 2:
                MeSettingActivity.start(getActivity());
                dismiss();
                break;
            case 3:
                MeUserInfoActivity.start(getActivity());
                dismiss();
                break;
            case 5:
                UnitPartListActivity.start(getActivity(), 10);
                dismiss();
                break;
            case 6:
            case 10:
            case 11:
            case 12:
                // Types 6, 10, 11 and 12 all open SpokenMainActivity when the ZHL_ORALTEST purview
                // is held; without it a member-required dialog is shown instead.
                if (CoursePurview.hasPurview("ZHL_ORALTEST")) {
                    SpokenMainActivity.start(getActivity());
                } else {
                    AppDialogs.showMemberRequiredDialog(getContext(), false, null);
                }
                break;
            case 8:
                if (CoursePurview.hasPurview("ZHL_EXAMINATION")) {
                    PaperTestActicity.start(getActivity());
                } else {
                    AppDialogs.showMemberRequiredDialog(getContext(), false, null);
                }
                break;
            case 9:
                // With class_id 0 a confirm dialog offers ChooseClassActivity; any other value
                // opens FrameActivity at fragment 1 and closes this dialog.
                if (OwnApplicationLike.getUserInfo().class_id == 0) {
                    // The result is kept in a field because both click listeners must dismiss this
                    // same confirm dialog, and they read the field only when clicked, after the
                    // assignment has completed.
                    noClassDialog = CommonUtils.showConfirmDialog(getActivity(), "你还没有加入任何班级，赶紧加入班级吧", new View
                            .OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChooseClassActivity.start(getActivity());
                            noClassDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            noClassDialog.dismiss();
                        }
                    });
                } else {
                    FrameActivity.startAtFragment(getActivity(), 1);
                    dismiss();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // Hides the base class's loading dialog first; the in-list loading state is handled
        // separately by updateEmptyState below.
        hideLoadingDialog();
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.REWARD_NOTICE_LIST_REQUEST:
                    ArrayList<GlodTaskEntity> list = (ArrayList<GlodTaskEntity>) response.getData();
                    // A null payload keeps the previous list rather than clearing it.
                    if (list != null) {
                        taskList = list;
                        adapter.notifyDataSetChanged();
                    }
                    // Runs even when the payload was null, so the loading view reflects whichever
                    // list is now current, showing the finished-tasks message when it is empty.
                    loadingView.updateEmptyState(taskList, "今天的任务已经全部完成啦");
                    break;
                default:
                    break;
            }
        } else if (taskList.size() == 0) {
            loadingView.showTip(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String errorDesp) {
        // The same rule applies to a failed request: the error appears only over an empty list.
        if (taskList.size() == 0) {
            loadingView.showTip(errorDesp);
        }
    }

    /**
     * Reads the static taskList directly on every call, so assigning a new list and calling
     * notifyDataSetChanged is enough to redraw the rows.
     */
    public class TaskAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return taskList.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntity(position);
        }

        public GlodTaskEntity getEntity(int position) {
            return taskList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an id is not tied to a task across refreshes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Holder reuse: a row is inflated and injected only when no recycled view is offered.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.oral_task_dialog_ft_item, null);
                holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            GlodTaskEntity task = getEntity(position);

            holder.contentView.setText(task.content);
            // Every go button routes to the fragment's onClick, which tells rows apart by the tag
            // set below.
            holder.goButton.setOnClickListener(OralTaskDialogFragment.this);

            // Visibility is set in both branches because a recycled row may carry the other state;
            // type 12 shows the button and type 13 hides it.
            if (task.type <= taskTypeCode) {
                holder.goButton.setVisibility(View.VISIBLE);
            } else {
                holder.goButton.setVisibility(View.GONE);
            }

            holder.goButton.setTag(task.type);

            return convertView;
        }

        public class ViewHolder {
            @ViewInject(R.id.tv_content)
            private TextView contentView;

            @ViewInject(R.id.btn_go)
            private Button goButton;
        }
    }
}
