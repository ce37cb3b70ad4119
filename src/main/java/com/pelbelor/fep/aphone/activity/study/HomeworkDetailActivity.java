/*
 * Shows the items of one homework and tracks how many of them are done. It requests the homework
 * info for the id in the intent, flattens each listed item into adapter rows, and recounts
 * progress from those rows. The count sets the title and, for homework kind 4, drives a sign-in
 * button and dialog. While alive, the activity stays registered on EventBus and reloads the same
 * homework whenever a CloseEvent or SyncEvent arrives; this is how progress made on other screens
 * shows up here.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.greenrobot.event.EventBus;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.adapter.HomeworkItemAdapter;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.event.SyncEvent;
import com.pelbelor.fep.aphone.event.CloseEvent;
import com.pelbelor.fep.aphone.event.ProgressEvent;
import com.pelbelor.fep.aphone.entity.HomeworkDetailEntity;
import com.pelbelor.fep.aphone.entity.HomeworkItemCommonEntity;
import com.pelbelor.fep.aphone.entity.HomeworkItemEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.control.HomeworkItemDispatcher;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

public class HomeworkDetailActivity extends BaseActivity implements BaseQuickAdapter.OnItemChildClickListener, RequestCallback {

    public static final String EXTRA_HOMEWORK = "HOMEWORK";
    @ViewInject(R.id.rv_homework)
    RecyclerView homeworkList;
    @ViewInject(R.id.tv_back)
    TextView backView;
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.btn_sign)
    Button signButton;
    private List<HomeworkItemCommonEntity> items;
    private HomeworkItemAdapter adapter;
    private int homeworkId;
    private HomeworkItemDispatcher clickHandler;

    /**
     * Progress counters rebuilt by refreshProgress; remainingCount keeps the previous run's value
     * so a change can be detected.
     */
    private int finishedCount;
    private int totalCount;
    private int remainingCount;
    private int homeworkKind;

    public static void start(Context context, int homeworkId) {
        Intent intent = new Intent(context, HomeworkDetailActivity.class);
        intent.putExtra(EXTRA_HOMEWORK, homeworkId);
        // A caller that is not a BaseActivity, such as an application context, needs
        // FLAG_ACTIVITY_NEW_TASK for startActivity to work outside an activity task.
        if(!(context instanceof BaseActivity)){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_detail);
        ViewUtils.inject(this);
        EventBus.getDefault().register(this);
        initComponentValue();
        initComponentEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initComponentValue() {
        titleView.setText("作业");
        // A missing extra yields id 0, which is still sent in the request.
        homeworkId = getIntent().getIntExtra(EXTRA_HOMEWORK, 0);
        // The request starts before the adapter is built; its results land in onSuccess.
        executeLoadingCanStop(RequestFactory.create(ApiRegistry.STUDENT_HOMEWORK_INFO_REQUEST, homeworkId), this);
        clickHandler = new HomeworkItemDispatcher();
        backView.setOnClickListener(this);
        // items is still null at this point; the real rows arrive through setNewData in onSuccess.
        adapter = new HomeworkItemAdapter(items);
        adapter.setOnItemChildClickListener(this);
        homeworkList.setAdapter(adapter);
        homeworkList.setLayoutManager(new LinearLayoutManager(this));
        signButton.setOnClickListener(this);
    }

    @Override
    public void initComponentEvent() {

    }

    /**
     * Only rows of item type 1 count as tasks. A task counts as finished when its score is above
     * -1, so a score of -1 means it is not yet done.
     */
    public void refreshProgress() {
        totalCount = 0;
        finishedCount = 0;
        if (adapter != null) {
            for (HomeworkItemCommonEntity homeworkItemCommonEntity : adapter.getData()) {
                if (homeworkItemCommonEntity.getItemType() == 1) {
                    totalCount++;
                    if (homeworkItemCommonEntity.score > -1) {
                        finishedCount++;
                    }
                }
            }
        }
        // The title switches to the history title once no task is left.
        titleView.setText(totalCount > finishedCount ? getString(R.string.do_homework) : getString(R.string.me_history_homework));

        //上一次是剩一项，现在全部完成
        if(remainingCount == 1 && totalCount - finishedCount == 0){
            EventBus.getDefault().post(new ProgressEvent(homeworkId));
            if(homeworkKind == 4){
                showSignDialog();
            }
        }
        remainingCount = totalCount - finishedCount;
    }

    /**
     * 打卡弹层
     */
    private void showSignDialog(){
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle("作业完成");
        dialog.setMessage("恭喜你,已完成作业任务，\n记得去打卡哦！");
        // The dialog cannot be cancelled; its button opens the sign-in web page for this homework
        // id.
        dialog.setCancelable(false);
        dialog.setPositiveButton("现在打卡", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonWebViewActivity.start(HomeworkDetailActivity.this, "https://student.example/tutoringsign/tutoringsign.html?homework_id=" + homeworkId, true);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_sign:
                // Sign-in is refused while remainingCount, as of the last refreshProgress, is
                // above zero.
                if(remainingCount > 0){
                    toast("完成所有的作业才能打卡");
                }else{
                    CommonWebViewActivity.start(this, "https://student.example/tutoringsign/tutoringsign.html?homework_id=" + homeworkId, true);
                }


                break;
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        switch (view.getId()) {
            case R.id.ll_item:
                // position indexes items, the list last passed to setNewData, so the two stay in
                // step.
                clickHandler.dispatchHomeworkItem(this, items.get(position));
                break;
            default:
                break;
        }

    }

    /**
     * Reloads the homework whenever another screen posts CloseEvent, so finished items show their
     * new scores.
     */
    public void onEventMainThread(CloseEvent event) {
        if (event != null) {
            executeLoadingCanStop(RequestFactory.create(ApiRegistry.STUDENT_HOMEWORK_INFO_REQUEST, homeworkId), this);
        }

    }

    public void onEventMainThread(SyncEvent event){
        if(event != null){
            executeLoadingCanStop(RequestFactory.create(ApiRegistry.STUDENT_HOMEWORK_INFO_REQUEST, homeworkId), this);
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        hideLoadingDialog();
        if (response.isSuccess()) {
            HomeworkDetailEntity entity = (HomeworkDetailEntity) response.getData();
            if (entity != null && entity.homework_item_list != null) {
                homeworkKind = entity.homework_kind;
                signButton.setVisibility(entity.homework_kind == 4 ? View.VISIBLE : View.GONE);
                items = new ArrayList<>();
                for (HomeworkItemEntity itemEntity : entity.homework_item_list) {
                    // Only items with a positive deal_type and online_type are shown, and each may
                    // expand into several rows through getFromItem.
                    if (itemEntity.deal_type > 0 && itemEntity.online_type > 0) {
                        List<HomeworkItemCommonEntity> list = HomeworkItemCommonEntity.getFromItem(itemEntity, entity.homework_id);
                        items.addAll(list);
                    }

                }
                adapter.setNewData(items);
                // Recounting runs on the first load and while tasks remain; once all tasks are
                // finished, later reloads leave the counters and title as they were.
                if (totalCount == 0 || totalCount > finishedCount) {
                    refreshProgress();
                }
            } else {
                toast(response.getMessage());
            }

        } else {
            toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String msg) {
        hideLoadingDialog();
        toast(msg);
    }

}
