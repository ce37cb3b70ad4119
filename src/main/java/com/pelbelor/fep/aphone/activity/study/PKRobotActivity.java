/*
 * Shows a PK challenge invitation that names the challenger and lets the user accept or decline.
 * start() opens it in a new task with a RobotPkEntity extra and an optional landscape flag.
 * Accepting builds a LessonEntity for the challenge lesson and hands it to LessonLauncher;
 * declining finishes the activity; both stop AppStateHelper polling. The launcher lives from
 * initComponentValue until onDestroy.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.entity.RobotPkEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.AppStateHelper;
import com.pelbelor.fep.aphone.util.LessonLauncher;
import com.pelbelor.gjyy.aphone.R;

/**
 * PK挑战邀请界面
 */
public class PKRobotActivity extends ForegroundStatActivity {

    private static final String PK_ENTITY_KEY = "PK_ENTITY";
    private static final String LANDSCAPE_KEY = "KEY_IS_LANDSCAPE";

    @ViewInject(R.id.bt_confirm) Button confirmButton;
    @ViewInject(R.id.bt_cancle) Button cancelButton;
    @ViewInject(R.id.tv_tip) TextView tipText;

    private RobotPkEntity pkEntity;

    private LessonLauncher pkRequestSender;

    public static void start(Context context, RobotPkEntity entity, boolean isLandscape) {
        Intent intent = new Intent(context, PKRobotActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets callers start this activity from a context that is not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PK_ENTITY_KEY, entity);
        intent.putExtra(LANDSCAPE_KEY, isLandscape);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is forced only when the caller asks for it; the default false leaves it to
        // the system.
        if (getIntent().getBooleanExtra(LANDSCAPE_KEY, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.pk_robot_activity);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        // The launcher is created before the entity is read and is released in onDestroy.
        pkRequestSender = new LessonLauncher(this);
        pkEntity = (RobotPkEntity)getIntent().getSerializableExtra(PK_ENTITY_KEY);
        tipText.setText(pkEntity.be_pk_user_name + "向你发起PK挑战，是否接受？");

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_cancle:
                stopPkPolling();
                finish();
                break;
            case R.id.bt_confirm:
                LessonEntity lessonEntity = new LessonEntity();
                lessonEntity.lesson_id = pkEntity.lesson_id;
                lessonEntity.star = 1;
                // The lesson id and the values 3, be_pk_uid and 2 go to LessonLauncher unchanged.
                // Polling stops after the request is sent, and this activity is not finished here.
                pkRequestSender.loadLessonWithType(lessonEntity, 3, pkEntity.be_pk_uid, 2);
                stopPkPolling();
                break;
        }
    }

    private void stopPkPolling() {
        AppStateHelper.getInstance().stopPolling();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the launcher's creation in initComponentValue.
        pkRequestSender.release();
        super.onDestroy();
    }

}
