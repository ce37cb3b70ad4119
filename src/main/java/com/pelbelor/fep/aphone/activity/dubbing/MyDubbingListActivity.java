/*
 * Shows the current user's dubbing list by hosting a UserDubListFragment in this activity's frame.
 * onCreate inflates the layout, injects the annotated views, wires the back button, then commits
 * the fragment. The back button is the only click handled, and it finishes the activity.
 */
package com.pelbelor.fep.aphone.activity.dubbing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.fragment.me.UserDubListFragment;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseActivity;

public class MyDubbingListActivity extends BaseActivity {

    @ViewInject(R.id.tv_back)
    TextView backButton;
    @ViewInject(R.id.rl_title)
    RelativeLayout titleLayout;
    @ViewInject(R.id.ft_dub_list)
    FrameLayout fragmentContainer;

    public static void start(Context context) {
        Intent intent = new Intent(context, MyDubbingListActivity.class);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_dubbing_list_activity);
        // Injection must follow setContentView, since the annotated fields are looked up in the
        // inflated layout. It must also come before the two init calls, which use those fields.
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();

    }

    @Override public void initComponentEvent() {
        backButton.setOnClickListener(this);
    }

    @Override public void initComponentValue() {


        // The user id is read once here and fixed into the fragment, so a later change to it does
        // not reach an existing fragment.
        UserDubListFragment fragment = UserDubListFragment.newInstance(OwnApplicationLike.getUserId());
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Replace swaps out any fragment already in the container, such as one restored after
        // recreation, instead of stacking a second list on top of it.
        fragmentTransaction.replace(R.id.ft_dub_list, fragment);
        fragmentTransaction.commit();
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
        }
    }
}
