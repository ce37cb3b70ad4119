/*
 * Lets the user pick a textbook edition, then one of its exercise sets, then a grade and volume
 * from a three-level cascade that one configuration request loads, and saves that choice. Each
 * grid's adapter listener resets and refills the levels below it, and the confirm button appears
 * once a grade is selected. Confirming runs a chain: the set-book request, then on success request
 * type 61 with the new grade and volume, whose data is saved as course purviews before two book
 * data loaders start and the screen finishes. The show_type extra marks the first entry: back then
 * needs a double press, and success opens FrameActivity.
 */
package com.pelbelor.fep.aphone.activity.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.adapter.ExerciseAdapter;
import com.pelbelor.fep.aphone.adapter.GradeAdapter;
import com.pelbelor.fep.aphone.adapter.TextbookAdapter;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.config.CoursePurview;
import com.pelbelor.fep.aphone.entity.BookGradeVolumeEntity;
import com.pelbelor.fep.aphone.entity.UserBookInfoEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.MyScrollGridView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.fep.aphone.util.BookDataLoader;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * @desc 选择教材版本、配套教辅及年级信息
 */
public class MultipleChooseBookActivity extends BaseActivity implements RequestCallback {

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK when the context is not a BaseActivity, since Android needs a
     * new task to start an activity from a non-activity context. A show_type of 1 marks the first
     * entry; any other value shows the title bar with a working back button.
     */
    public static void start(Context mContext, int show_type) {
        Intent intent = new Intent(mContext, MultipleChooseBookActivity.class);
        if (!(mContext instanceof BaseActivity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("show_type", show_type);
        mContext.startActivity(intent);
    }

    @ViewInject(R.id.tv_back) TextView backText;
    @ViewInject(R.id.rl_title) RelativeLayout titleLayout;
    @ViewInject(R.id.include) RequestLoadingView loadingView;
    @ViewInject(R.id.gv_textbook) MyScrollGridView textbookGrid;
    @ViewInject(R.id.gv_norisuke) MyScrollGridView norisukeGrid;
    @ViewInject(R.id.gv_grade) MyScrollGridView gradeGrid;
    @ViewInject(R.id.btn_confirm) Button confirmButton;

    /**
     * Set by the first back press on the first-entry screen and cleared 2000 ms later, so a second
     * press inside that window falls through to the normal back handling.
     */
    private boolean exitPending;
    private TextbookAdapter textbookAdapter;
    private ExerciseAdapter exerciseAdapter;
    private GradeAdapter gradeAdapter;
    /**
     * These four values are copied from the chosen items when confirm is pressed, before the
     * request, so that onSuccess can write them into the stored user once the server accepts.
     */
    private int selectedExerciseType;
    private int selectedBookType;
    private int selectedGradeId;
    private int selectedVolume;
    private int showType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_choose_book);
        ViewUtils.inject(this);

        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        super.initComponentEvent();

        confirmButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
        //首次进入时不显示返回按钮
        showType = getIntent().getIntExtra("show_type", 1);
        if (showType == 1) {
            backText.setVisibility(View.GONE);
        } else {
            // On later entries the title bar is shown and back simply finishes.
            titleLayout.setVisibility(View.VISIBLE);
            backText.setOnClickListener(this);
        }
        // The after-register flag is keyed by user id and removed as soon as it is read, so the
        // "next step" label appears on one visit only.
        if (AppPrefKeys.getBoolean(this, "KEY_AFTER_REGISTER_" + OwnApplicationLike.getUserId(), false)) {
            AppPrefKeys.remove(this, "KEY_AFTER_REGISTER_" + OwnApplicationLike.getUserId());
            //注册后，选择按钮显示“下一步”
            confirmButton.setText(R.string.next_step);
        } else {
            confirmButton.setText(R.string.confirm_choose);
        }
        // The grids and their listeners must exist before the config request goes out, because
        // onSuccess fills their adapters.
        setupGrids();
        //加载年级信息
        loadingView.init(new RequestLoadingView.OnRetryListener() {

            @Override
            public void onRetry() {
                loadingView.showLoading("正在加载年级信息，请稍候...");
                // Retry sends the same config request that is sent below.
                execute(RequestFactory.create(ApiRegistry.GET_BOOK_GRADE_VOLUME_CONFIG_REQUEST), MultipleChooseBookActivity.this);
            }
        });

        execute(RequestFactory.create(ApiRegistry.GET_BOOK_GRADE_VOLUME_CONFIG_REQUEST), MultipleChooseBookActivity.this);
        loadingView.showLoading("正在加载年级信息，请稍候...");
    }

    /**
     * Builds the three grids in cascade order. Each grid gets a header at index 0, which
     * hideHeader and showHeader rely on, plus a listener that clears the levels below it. The
     * textbook header is inflated visible and then hidden; the other two are inflated already
     * gone.
     */
    private void setupGrids() {
        //设置教材版本
        textbookAdapter = new TextbookAdapter(this, textbookGrid);

        textbookGrid.addHeaderView(createHeaderView("选择教材版本", textbookGrid));
        hideHeader(textbookGrid);
        textbookGrid.setAdapter(textbookAdapter);

        textbookAdapter.setListener(new TextbookAdapter.BookTypeSelectListener() {

            @Override
            public void onSelected(int position) {
                // Position -1 means the textbook was deselected: the exercise level is cleared and
                // hidden, then the grade reset at the end runs.
                if (position == -1) {
                    hideHeader(norisukeGrid);
                    exerciseAdapter.setSelectedPosition(-1);
                    norisukeGrid.setVisibility(View.GONE);
                } else {
                    List<BookGradeVolumeEntity.ExerciseInfo> items = ((BookGradeVolumeEntity) textbookAdapter.getItems().get(position)).exercise_list;
                    // With several exercise sets the user must choose one. For example, a textbook
                    // with 3 sets shows the exercise grid with nothing selected, and the grade
                    // level is reset below.
                    if (items.size() > 1) {
                        showHeader(norisukeGrid);
                        norisukeGrid.setVisibility(View.VISIBLE);
                        exerciseAdapter.setSelectedPosition(-1);
                        exerciseAdapter.setItems(items);
                    } else if (items.size() == 1) {
                        exerciseAdapter.setItems(items);

                        List<BookGradeVolumeEntity.GradeInfo> gradeList = ((BookGradeVolumeEntity) textbookAdapter.getItems().get(position)).grade_list;
                        gradeList = filterAvailableGrades(gradeList);//过滤掉状态的

                        gradeAdapter.setSelectedPosition(-1);
                        gradeAdapter.setItems(gradeList);
                        return;
                    } else {
                        hideHeader(norisukeGrid);
                        norisukeGrid.setVisibility(View.GONE);
                    }
                }
                // Shared tail for every case except the single-set one: grade selection cleared,
                // and the grade grid and confirm button hidden.
                hideHeader(gradeGrid);
                gradeAdapter.setSelectedPosition(-1);

                gradeGrid.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
            }
        });

        //设置配套教辅
        exerciseAdapter = new ExerciseAdapter(this, norisukeGrid);
        norisukeGrid.addHeaderView(createHeaderView("选择配套教辅", norisukeGrid, true));
        hideHeader(norisukeGrid);
        norisukeGrid.setAdapter(exerciseAdapter);

        exerciseAdapter.setListener(new ExerciseAdapter.ExerciseSelectListener() {

            @Override
            public void onSelected(int position) {
                //选择教辅时，重置年级信息，并隐藏确认按钮
                if (position == -1) {
                    hideHeader(gradeGrid);
                    gradeAdapter.setSelectedPosition(-1);
                    gradeGrid.setVisibility(View.GONE);
                    confirmButton.setVisibility(View.GONE);
                } else {
                    // Grades come from the currently selected textbook, so this needs a textbook
                    // selection whenever an exercise set is chosen.
                    List<BookGradeVolumeEntity.GradeInfo> gradeList = ((BookGradeVolumeEntity) textbookAdapter.getItems().get(textbookAdapter.getSelectedPosition())).grade_list;
                    gradeList = filterAvailableGrades(gradeList);//过滤掉状态的

                    gradeAdapter.setSelectedPosition(-1);
                    gradeAdapter.setItems(gradeList);

                    // The refreshed grade list has no selection yet, so confirm stays hidden.
                    confirmButton.setVisibility(View.GONE);
                }
            }
        });

        //设置年级
        gradeAdapter = new GradeAdapter(this, gradeGrid);
        gradeGrid.addHeaderView(createHeaderView("选择所在年级", gradeGrid, true));
        hideHeader(gradeGrid);
        gradeGrid.setAdapter(gradeAdapter);

        gradeAdapter.setListener(new GradeAdapter.GradeSelectListener() {

            @Override
            public void onSelected(int position) {
                // Confirm visibility follows whether a grade is selected.
                if (position == -1) {
                    confirmButton.setVisibility(View.GONE);
                } else {
                    confirmButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @NonNull
    private View createHeaderView(String text, ViewGroup parent, boolean gone) {
        View header = LayoutInflater.from(this).inflate(R.layout.choose_book_head, parent, false);
        ((TextView) header.findViewById(R.id.tv_tip)).setText(text);
        if (gone) {
            header.setVisibility(View.GONE);
        }
        return header;
    }

    private View createHeaderView(String text, ViewGroup parent) {
        return createHeaderView(text, parent, false);
    }

    @Override
    public void onBackPressed() {
        // The double-press exit applies only on the first-entry screen; elsewhere back behaves
        // normally.
        if (!exitPending && showType == 1) {
            exitPending = true;
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            // Checks the levels in cascade order and stops at the first one still at position -1,
            // naming it in a toast.
            case R.id.btn_confirm:
                //验证配套
                if (textbookAdapter.getSelectedPosition() == -1) {
                    toast("请选择教材版本");
                    return;
                }
                if (exerciseAdapter.getSelectedPosition() == -1) {
                    toast("请选择配套教辅");
                    return;
                }
                if (gradeAdapter.getSelectedPosition() == -1) {
                    toast("请选择年级");
                    return;
                }
                //在请求之前保存
                BookGradeVolumeEntity bookGradeVolumeEntity = (BookGradeVolumeEntity) textbookAdapter.getItems().get(textbookAdapter.getSelectedPosition());
                selectedBookType = bookGradeVolumeEntity.book_type;
                String book_name = bookGradeVolumeEntity.business_name;
                BookGradeVolumeEntity.ExerciseInfo exerciseInfo = (BookGradeVolumeEntity.ExerciseInfo) exerciseAdapter.getItems().get(exerciseAdapter.getSelectedPosition());
                selectedExerciseType = exerciseInfo.exercise_type;
                String exercise_name = exerciseInfo.exercise_type_name;
                BookGradeVolumeEntity.GradeInfo gradeInfo = (BookGradeVolumeEntity.GradeInfo) gradeAdapter.getItems().get(gradeAdapter.getSelectedPosition());
                selectedGradeId = gradeInfo.grade_id;
                selectedVolume = gradeInfo.volume;
                showLoadingDialog();

                // Passes grade id, volume, the constant 12, exercise type, book name, exercise
                // name and book type in that order. The same 12 goes to BookDataLoader later.
                execute(RequestFactory.create(ApiRegistry.SET_USE_BOOK_REQUEST, new UserBookInfoEntity(selectedGradeId, selectedVolume, 12, selectedExerciseType, book_name, exercise_name, selectedBookType)),
                        MultipleChooseBookActivity.this);
                break;
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // On a failed response of any type, the server message is shown and both the loading
        // dialog and the loading view are cleared.
        if (response.isSuccess()) {
            UserEntity userEntity = OwnApplicationLike.getUserInfo();
            switch (request.getType()) {

                case ApiRegistry.SET_USE_BOOK_REQUEST:
                    //更新用户信息
                    userEntity.exercise_type = selectedExerciseType;
                    userEntity.book_type = selectedBookType;
                    userEntity.grade_id = selectedGradeId;
                    userEntity.volume = selectedVolume;
                    OwnApplicationLike.loginUser(userEntity);//及时更新用户信息
                    // Second step of the confirm chain. The loading dialog shown on confirm stays
                    // open until this response arrives.
                    execute(RequestFactory.create(61, userEntity.grade_id, userEntity.volume), this);
                    break;

                case 61:
                    hideLoadingDialog();
                    // After the response data is saved as purviews, two loaders start for the
                    // stored grade and volume. One uses book type with exercise 0, the other book
                    // 0 with exercise type.
                    CoursePurview.savePurviews((List) response.getData());//保存课程权限
                    //提前加载数据包
                    BookDataLoader.getInstance(OwnApplicationLike.getUserInfo().grade_id, OwnApplicationLike.getUserInfo().volume, OwnApplicationLike.getUserInfo().book_type, 0, 12).load();
                    BookDataLoader.getInstance(OwnApplicationLike.getUserInfo().grade_id, OwnApplicationLike.getUserInfo().volume, 0, OwnApplicationLike.getUserInfo().exercise_type, 12).load();
                    if (showType == 1) {//第一次进来，接下来要显示主页
                        FrameActivity.start(this);
                    }
                    // Finishes in both cases; when this is not the first entry it returns to the
                    // caller.
                    finish();
                    break;

                case ApiRegistry.GET_BOOK_GRADE_VOLUME_CONFIG_REQUEST:
                    // Decides which levels to show. A level with one option is hidden and
                    // preselected, and the next level is shown. For example, one textbook with one
                    // exercise set hides both upper grids and shows only the grade grid with
                    // status-1 grades.
                    final List<BookGradeVolumeEntity> entities = (ArrayList<BookGradeVolumeEntity>) response.getData();
                    if (entities != null) {
                        //判断是否需要显示第一级
                        if (entities.size() > 1) {
                            showHeader(textbookGrid);
                        } else {
                            // Zero or one textbook entries hide the textbook level entirely. With
                            // zero, the branch below is skipped and nothing is preselected.
                            textbookGrid.getHeaderView(0).setVisibility(View.GONE);
                            textbookGrid.setVisibility(View.GONE);
                            //如果只有一项就获取第二级的信息
                            if (entities.size() == 1) {
                                //后台有数据就选
                                textbookAdapter.setSelectedPosition(0);
                                List<BookGradeVolumeEntity.ExerciseInfo> exercise_list = entities.get(0).exercise_list;
                                if (exercise_list.size() > 1) {
                                    showHeader(norisukeGrid);
                                } else {
                                    norisukeGrid.getHeaderView(0).setVisibility(View.GONE);
                                    norisukeGrid.setVisibility(View.GONE);

                                    if (exercise_list.size() == 1) {
                                        exerciseAdapter.setSelectedPosition(0);
                                        List<BookGradeVolumeEntity.GradeInfo> grade_list = entities.get(0).grade_list;
                                        //过滤掉不可用的
                                        List<BookGradeVolumeEntity.GradeInfo> gradeList = filterAvailableGrades(grade_list);
                                        gradeAdapter.setItems(gradeList);
                                        showHeader(gradeGrid);
                                    }
                                }
                                exerciseAdapter.setItems(exercise_list);
                            }
                        }

                        //从存储中获取设置值，显示默认的
                        int book_type = userEntity.book_type;
                        int exercise_type = userEntity.exercise_type;
                        int grade_id = userEntity.grade_id;
                        int volume = userEntity.volume;
                        // Restores the stored choice level by level. It matches book_type, then
                        // exercise_type within that textbook, then a grade matching both grade_id
                        // and volume among the status-1 grades. Each inner search stops at its
                        // first match.
                        for (int i = 0; i < entities.size(); i++) {
                            BookGradeVolumeEntity bookGradeVolumeEntity = entities.get(i);
                            if (bookGradeVolumeEntity.book_type == book_type) {
                                textbookAdapter.setSelectedPosition(i);
                                textbookAdapter.setItems(entities);
                                for (int j = 0; j < bookGradeVolumeEntity.exercise_list.size(); j++) {
                                    if (bookGradeVolumeEntity.exercise_list.get(j).exercise_type == exercise_type) {
                                        exerciseAdapter.setSelectedPosition(j);
                                        exerciseAdapter.setItems(bookGradeVolumeEntity.exercise_list);

                                        List<BookGradeVolumeEntity.GradeInfo> gradeList = bookGradeVolumeEntity.grade_list;
                                        gradeList = filterAvailableGrades(gradeList);//过滤掉状态的
                                        for (int k = 0; k < gradeList.size(); k++) {
                                            if (gradeList.get(k).grade_id == grade_id && gradeList.get(k).volume == volume) {
                                                gradeAdapter.setSelectedPosition(k);
                                                gradeAdapter.setItems(gradeList);
                                                // A full match shows confirm at once, so the user
                                                // can resubmit without touching the grids.
                                                confirmButton.setVisibility(View.VISIBLE);
                                                break;
                                            }
                                        }
                                        //没有选中的情况下也要显示年级信息
                                        if (gradeAdapter.getItems().size() == 0) {
                                            gradeAdapter.setItems(gradeList);
                                        }
                                        break;
                                    }
                                }
                                if (exerciseAdapter.getItems().size() == 0) {
                                    exerciseAdapter.setItems(bookGradeVolumeEntity.exercise_list);
                                }
                                break;
                            }
                        }
                        // Fallback when no textbook matched the stored book_type: the list is
                        // shown with nothing selected.
                        if (textbookAdapter.getItems().size() == 0) {
                            textbookAdapter.setItems(entities);
                        }
                    }
                    //延时显示加载结果
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            loadingView.updateEmptyState(entities, "暂无年级信息\n 敬请期待");
                        }
                    }, 500);
                    break;
            }
        } else {
            toast(response.getMessage());
            hideLoadingDialog();
            loadingView.hideAll();
        }
    }

    @NonNull
    private List<BookGradeVolumeEntity.GradeInfo> filterAvailableGrades(List<BookGradeVolumeEntity.GradeInfo> gradeList) {
        List<BookGradeVolumeEntity.GradeInfo> infos = new ArrayList<>();
        for (BookGradeVolumeEntity.GradeInfo gradeInfo : gradeList) {
            if (gradeInfo.status == 1) {
                infos.add(gradeInfo);
            }
        }
        return infos;
    }

    @Override
    public void onFailure(Request request, String error) {
        hideLoadingDialog();
        switch (request.getType()) {

            case ApiRegistry.GET_BOOK_GRADE_VOLUME_CONFIG_REQUEST:
                loadingView.showTip(error);
                break;
        }
        toast(error);
    }

    /**
     * Assumes the header at index 0 that setupGrids added.
     */
    public void hideHeader(MyScrollGridView tv) {
        tv.getHeaderView(0).setVisibility(View.GONE);
    }

    public void showHeader(MyScrollGridView tv) {
        tv.getHeaderView(0).setVisibility(View.VISIBLE);
    }

}
