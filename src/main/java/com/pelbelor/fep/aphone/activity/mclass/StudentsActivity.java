/*
 * Shows the current user's class members in a paged list, with removal of members and sharing
 * through a fetched share configuration. Pages are requested by class id with pageOffset and
 * PAGE_SIZE. onSuccess pulls the first role_type 2 member out of the first non-empty page into
 * teacherEntity and puts it at the top. If that member's uid is the logged-in user, canManage
 * turns on delete buttons for the other rows. Deletion uses a confirmation dialog built on first
 * use, whose views are injected into this activity's fields; pendingDelete carries the chosen
 * member from the delete tap to the remove request and its success handler.
 */
package com.pelbelor.fep.aphone.activity.mclass;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.entity.mclass.StudentEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.util.ShareListener;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.refresh.autoload.PullableListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.share.ShareHelper;
import zhl.common.share.SocializeShareEntity;
import zhl.common.utils.DisplayUtils;

public class StudentsActivity extends ForegroundStatActivity implements PullableListView.OnLoadListener, RequestCallback {
    @ViewInject(R.id.ib_back)
    private TextView backButton;

    @ViewInject(R.id.iv_add)
    private ImageView addButton;

    @ViewInject(R.id.lv_student)
    private PullableListView listView;

    /**
     * This view and the two below live in the delete dialog layout; initDeleteDialog injects them,
     * so they are null before the first delete tap.
     */
    @ViewInject(R.id.bt_cancle)
    private Button cancelButton;

    @ViewInject(R.id.bt_commit)
    private Button commitButton;

    @ViewInject(R.id.tv_delete_tip)
    private TextView deleteTipView;

    @ViewInject(R.id.rl_loading)
    private RequestLoadingView loadingView;

    /**
     * Both callbacks do nothing; the listener is only handed to ShareHelper.
     */
    private ShareListener shareListener;
    private Dialog deleteDialog;
    /**
     * Set from the row's tag on a delete tap; read by the commit button and by the removal success
     * handler.
     */
    private StudentEntity pendingDelete;
    private StudentAdapter adapter;

    /**
     * Once set, later pages skip extraction, so the role_type 2 member is inserted only once.
     */
    StudentEntity teacherEntity;

    ArrayList<StudentEntity> students = new ArrayList<>();

    public static final int PAGE_SIZE = 50;
    /**
     * Sent with each list request and raised by one per successful page; the retry handler sets it
     * back to 0.
     */
    private int pageOffset = 0;

    private boolean hasMore = true;
    /**
     * Controls whether rows other than role_type 2 show a delete button; read in getView.
     */
    private boolean canManage = false;

    public static void start(Context context) {
        context.startActivity(new Intent(context, StudentsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mclass_students_activity);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        shareListener = new ShareListener() {
            @Override
            public void onStart(SHARE_MEDIA result) {

            }

            @Override
            public void onResult(SHARE_MEDIA result) {

            }
        };
        initListView();
        loadingView.setBackgroundColor(getResources().getColor(R.color.white_xx));
        // Retry shows the loading view again and requests from pageOffset 0.
        loadingView.init(new RequestLoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadingView.showLoading("正在加载学生信息，请稍候...");
                pageOffset = 0;
                execute(RequestFactory.create(
                        ApiRegistry.STUDENT_LIST_REQUEST, OwnApplicationLike.getUserInfo().class_id, pageOffset, PAGE_SIZE
                ), StudentsActivity.this);
            }
        });
        loadingView.showLoading("正在加载学生信息，请稍候...");
        execute(RequestFactory.create(
                ApiRegistry.STUDENT_LIST_REQUEST, OwnApplicationLike.getUserInfo().class_id, pageOffset, PAGE_SIZE
        ), this);
    }

    private void initListView() {
        adapter = new StudentAdapter();
        listView.setAdapter(adapter);
        listView.setCanLoadMore(hasMore);
        listView.setOnLoadListener(this);
        listView.getFooterView().setBackgroundColor(getResources().getColor(com.velvalix.booksdk.R.color.white));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes students, which has the role_type 2 member at index 0 once
                // found.
                StudentInfoFragmentActivity.start(StudentsActivity.this, students.get(position).uid, true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.bt_cancle:
                deleteDialog.dismiss();
                break;
            // Dismisses first, then sends the member's uid as a string together with the name. The
            // list changes only when the request succeeds.
            case R.id.bt_commit:
                deleteDialog.dismiss();
                execute(RequestFactory.create(
                        ApiRegistry.REMOVE_STUDENT_REQUEST,
                        String.valueOf(pendingDelete.uid), pendingDelete.real_name
                ), this);
                showLoadingDialog("删除中...");
                break;
            // The tag is the row's member set in getView; the dialog is built on first use so its
            // injected views exist before the tip text is set.
            case R.id.ib_delete:
                pendingDelete = (StudentEntity) v.getTag();
                if (deleteDialog == null) {
                    initDeleteDialog();
                }
                showDeleteTip(pendingDelete.real_name);
                deleteDialog.show();
                break;
            case R.id.iv_add:
                // Fetches the share configuration with argument 3; the result is shared in
                // onSuccess.
                executeLoadingCanStop(RequestFactory.create(
                        ApiRegistry.SHARE_CONFIG_REQUEST, 3
                ), this);
                break;
        }
    }

    private void initDeleteDialog() {
        deleteDialog = new Dialog(this, R.style.TalkPauseDialog);
        deleteDialog.setContentView(R.layout.mclass_student_delete_dialog);
        deleteDialog.getWindow().setGravity(Gravity.CENTER);
        // Injecting against the dialog's decor view fills cancelButton, commitButton and
        // deleteTipView, which is why listeners can only be set after this call.
        ViewUtils.inject(this, deleteDialog.getWindow().getDecorView());
        cancelButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);
    }

    private void showDeleteTip(String name) {
        // Parsed as HTML so the line break and the coloured confirmation text render.
        deleteTipView.setText(Html.fromHtml(
                name + "同学将要被你移出你的班级。"
                        + "<br>" + "<font color='#FF6C00'>确认移除？</font>"));
    }

    @Override
    public void onLoad(PullableListView view) {
        execute(RequestFactory.create(
                ApiRegistry.STUDENT_LIST_REQUEST, OwnApplicationLike.getUserInfo().class_id, pageOffset, PAGE_SIZE
        ), this);
    }

    @Override
    public void onSuccess(Request request, Response response) {
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.STUDENT_LIST_REQUEST:
                    // Raised by one per successful page, not by PAGE_SIZE.
                    pageOffset++;
                    List<StudentEntity> list = (List<StudentEntity>) response.getData();
                    if (list == null) list = new ArrayList<>();
                    listView.finishLoading(0);
                    // Only a page of exactly 50 keeps load-more on; any shorter page ends paging.
                    hasMore = list.size() == 50;
                    listView.setCanLoadMore(hasMore);
                    // extractTeacher removes the found member from list, so addAll below does not
                    // add it a second time.
                    if (list != null && list.size() != 0 && teacherEntity == null) {
                        teacherEntity = extractTeacher(list);
                        if (teacherEntity != null) {
                            if (teacherEntity.uid == OwnApplicationLike.getUserId()) {
                                canManage = true;
                            }
                            // Inserted at index 0 so it stays above every later page.
                            students.add(0, teacherEntity);
                        }
                    }
                    students.addAll(list);
                    adapter.notifyDataSetChanged();
                    // The empty-state check runs 200 ms after the list is notified and shows the
                    // empty message when students is still empty.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.updateEmptyState(students, "本班级暂时没有学生哦");
                        }
                    }, 200);
                    break;
                case ApiRegistry.REMOVE_STUDENT_REQUEST:
                    // Removes the first member equal to pendingDelete; breaking right after remove
                    // keeps the for-each loop from advancing over the changed list.
                    for (StudentEntity e : students) {
                        if (e.equals(pendingDelete)) {
                            students.remove(e);
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    toast("删除成功");
                    hideLoadingDialog();
                    break;
                case ApiRegistry.SHARE_CONFIG_REQUEST:
                    List<SocializeShareEntity> shareList = (List<SocializeShareEntity>) response.getData();
                    // One entry is shared directly and several are passed as a list; a null or
                    // empty config does nothing.
                    if (shareList != null && shareList.size() > 0) {
                        if (shareList.size() == 1) {
                            ShareHelper.shareEntityWithListener(shareList.get(0), this, shareListener);
                        } else {
                            ShareHelper.shareListWithListener(shareList, this, shareListener);
                        }
                    }
                    break;
            }
        } else {
            switch (request.getType()) {
                case ApiRegistry.STUDENT_LIST_REQUEST:
                    // With nothing shown yet, the error goes to the loading view, which offers
                    // retry; otherwise only the load-more footer reports failure.
                    if (students.size() == 0) {
                        loadingView.showTip(response.getMessage());
                    } else {
                        listView.finishLoading(1);
                    }
                    break;
                default:
                    hideLoadingDialog();
                    toast(response.getMessage());
                    break;
            }
        }
        // Runs for every response, so any loading dialog is closed whatever the request type.
        hideLoadingDialog();
    }

    /**
     * Removes and returns the first member with role_type 2, changing the caller's list, or
     * returns null. For example, roles [1, 2, 1] return the middle member and leave the two
     * others.
     */
    private StudentEntity extractTeacher(List<StudentEntity> list) {
        Iterator<StudentEntity> iterator = list.iterator();
        while (iterator.hasNext()) {
            StudentEntity entity = iterator.next();
            if (entity.role_type == 2) {
                iterator.remove();
                return entity;
            }
        }
        return null;
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        hideLoadingDialog();
        // List failures mirror the unsuccessful-response branch of onSuccess; other requests only
        // toast the error.
        if (request.getType() == ApiRegistry.STUDENT_LIST_REQUEST) {
            if (students.size() == 0) {
                loadingView.showTip(errorMsg);
            } else {
                listView.finishLoading(1);
            }
        } else {
            toast(errorMsg);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result to the share SDK so a share that left the app can report back.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class StudentAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getEntity(position);
        }

        @Override
        public int getCount() {
            return students.size();
        }

        public StudentEntity getEntity(int position) {
            return students.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StudentViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(StudentsActivity.this)
                        .inflate(R.layout.mclass_student_item, parent, false);
                holder = new StudentViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (StudentViewHolder) convertView.getTag();
            }
            StudentEntity studentEntity = getEntity(position);
            // An empty avatar URL falls back to the bundled default head image.
            if (TextUtils.isEmpty(studentEntity.avatar_url)) {
                holder.avatarView.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
            } else {
                holder.avatarView.setImageURI(ImageLoader.toUri(studentEntity.avatar_url));
            }
            // 未设置教师名时，学生名字脱敏
            if (TextUtils.isEmpty(OwnApplicationLike.getUserInfo().teacher_name) && !TextUtils.isEmpty(studentEntity.real_name) && studentEntity.real_name.length() > 1) {
                // Replaces the second character with an asterisk: "ABC" becomes "A*C" and "AB"
                // becomes "A*"; empty or one-character names are shown unchanged.
                StringBuffer buffer = new StringBuffer();
                buffer.append(studentEntity.real_name);
                buffer.replace(1, 2, "*");
                holder.nameView.setText(buffer.toString());
            } else {
                holder.nameView.setText(studentEntity.real_name);
            }
            // The tag is read back in onClick for the delete tap.
            holder.deleteButton.setTag(studentEntity);
            holder.deleteButton.setOnClickListener(StudentsActivity.this);
            // A role_type 2 row gets no delete button, larger orange text and a badge above the
            // name. The other branch resets all of these, because rows are recycled.
            if (studentEntity.role_type == 2) {
                holder.deleteButton.setVisibility(View.GONE);
                holder.nameView.setTextSize(15f);
                holder.nameView.setTextColor(getResources().getColor(R.color.common_txt_orange));
                holder.nameView.setCompoundDrawablePadding(DisplayUtils.dip2px(getBaseContext(), 4f));
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mclass_student_admin, 0, 0);
            } else {
                // Delete is offered only when the logged-in user is the role_type 2 member found
                // in onSuccess.
                holder.deleteButton.setVisibility(canManage ? View.VISIBLE : View.GONE);
                holder.nameView.setTextSize(14f);
                holder.nameView.setTextColor(getResources().getColor(R.color.common_txt_black));
                holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            return convertView;
        }
    }

    /**
     * Fields filled from the item layout by ViewUtils.inject in getView.
     */
    private class StudentViewHolder {
        @ViewInject(R.id.sdv_icon)
        private SimpleDraweeView avatarView;

        @ViewInject(R.id.tv_name)
        private TextView nameView;

        @ViewInject(R.id.ib_delete)
        private ImageButton deleteButton;
    }


}
