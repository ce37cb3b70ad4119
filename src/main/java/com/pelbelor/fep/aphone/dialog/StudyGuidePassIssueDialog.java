/*
 * Shows the result of checking a treasure box in one of three states: not yet passed, passed with
 * a new reward, or passed with a reward already claimed. newInstance puts the entity into the
 * arguments Bundle, and onCreate reads it back. onCreateDialog builds the window once and injects
 * the views. It then wires the clicks, derives state from box_status and before_status, and lets
 * refreshContent fill in the text and buttons. A click calls PassIssueListener where needed and
 * then dismisses the dialog.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.entity.course.TreasureBoxEntity;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseDialogFragment;

public class StudyGuidePassIssueDialog extends BaseDialogFragment
{
    /**
     * initComponentValue picks one of these codes and stores it in state, and refreshContent
     * switches on state to choose the text and which buttons to show.
     */
    public static final int STATE_NONE = 0; // 未通关
    public static final int STATE_NEW_REWARD = 1; // 已通关，未获取奖励
    public static final int STATE_PREVIOUSLY_REWARDED = 2; // 已通关，已获取奖励

    @ViewInject(R.id.tv_content)
    TextView contentView;
    @ViewInject(R.id.iv_pass_ques)
    ImageView passQuestionView;
    @ViewInject(R.id.iv_cancel)
    ImageView cancelView;
    @ViewInject(R.id.iv_ok)
    ImageView okView;
    @ViewInject(R.id.iv_again)
    ImageView againView;

    /**
     * Bundle key used by newInstance to store the entity and by onCreate to read it back, so the
     * entity comes from the fragment arguments rather than a field set from outside.
     */
    public static final String ENTITY_KEY = "ENTITY";

    private Dialog dialog;
    private View rootView;
    private PassIssueListener listener;
    private TreasureBoxEntity treasureBox;
    private int state;

    public static StudyGuidePassIssueDialog newInstance(TreasureBoxEntity treasureBoxEntity)
    {
        Bundle b = new Bundle();
        b.putSerializable(ENTITY_KEY, treasureBoxEntity);
        StudyGuidePassIssueDialog instance = new StudyGuidePassIssueDialog();
        instance.setArguments(b);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        treasureBox = (TreasureBoxEntity) arguments.getSerializable(ENTITY_KEY);
        // A missing entity shows an error toast and asks for dismissal.
        if (treasureBox == null)
        {
            toast("数据错误，请重试");
            dismiss();
        }
    }

    public StudyGuidePassIssueDialog setListener(PassIssueListener listener)
    {
        this.listener = listener;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The dialog is built once per fragment instance, and later calls return the cached dialog
        // and views.
        if (dialog == null)
        {
            dialog = new Dialog(getActivity(), R.style.cart_dialog);
            rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_study_guide_pass_issue, null);
            dialog.setContentView(rootView);
            // The dialog is not cancelable, so the back key and outside touches do not close it,
            // and the only way out is the dismiss() at the end of onClick.
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            int width = getResources().getDisplayMetrics().widthPixels;
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The window is 80% of the screen width, truncated to an int; for example, 1080 px
            // gives 864 px.
            layoutParams.width = (int) (width * 0.8);
            window.setAttributes(layoutParams);
            // Injection has to come before initComponentEvent and initComponentValue, because both
            // use the @ViewInject fields, which stay null until then.
            ViewUtils.inject(this, window.getDecorView());
            initComponentEvent();
            initComponentValue();
        }
        return dialog;
    }

    @Override
    public void initComponentEvent()
    {
        passQuestionView.setOnClickListener(this);
        okView.setOnClickListener(this);
        againView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    @Override
    public void initComponentValue()
    {
        // box_status 1 with before_status 0 gives STATE_NEW_REWARD, box_status 1 with any other
        // before_status gives STATE_PREVIOUSLY_REWARDED, and any other box_status gives
        // STATE_NONE.
        if (treasureBox.box_status == 1)
        {
            if (treasureBox.before_status == 0)
                state = STATE_NEW_REWARD;
            else
                state = STATE_PREVIOUSLY_REWARDED;
        }
        else
            state = STATE_NONE;
        refreshContent();
    }

    private void refreshContent()
    {
        switch (state)
        {
            case STATE_NONE:
                contentView.setText("同学，【" + treasureBox.unfinished_title + "】关卡还没有达到获得奖励的标准，快去闯关吧！");
                // Each case makes visible only the buttons it needs, and every other button keeps
                // the visibility set in the layout.
                passQuestionView.setVisibility(View.VISIBLE);
                break;
            case STATE_NEW_REWARD:
            {
                int imgRes = R.drawable.icon_manure;
                // The keywords are tested in order and the first substring match wins, so a name
                // containing both the water and fertilizer words gets the water icon; a name
                // matching none of them gets the sun icon.
                if (treasureBox.reward_name.contains("水"))
                    imgRes = R.drawable.icon_water;
                else if (treasureBox.reward_name.contains("肥料"))
                    imgRes = R.drawable.icon_manure;
                else if (treasureBox.reward_name.contains("智慧币"))
                    imgRes = R.drawable.main_coin;
                else if (treasureBox.reward_name.contains("阳光"))
                    imgRes = R.drawable.icon_sun;
                else if (treasureBox.reward_name.contains("种子"))
                    imgRes = R.drawable.icon_seeds;
                else
                    imgRes = R.drawable.icon_sun;
                // The '*' marks where the ImageSpan icon goes. For example, reward_name "水" and
                // reward_num 3 give "获得水：* ×3", where the star is at index 4, so the span covers
                // [4,5). indexOf finds the first star, so a star inside reward_name would receive
                // the icon instead.
                String text = "获得" + treasureBox.reward_name + "：* ×" + String.valueOf(treasureBox.reward_num);
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(new ImageSpan(getContext(), imgRes), text.indexOf("*"), text.indexOf("*") + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                contentView.setText(spannableString);
                againView.setVisibility(View.VISIBLE);
                okView.setVisibility(View.VISIBLE);
                break;
            }
            case STATE_PREVIOUSLY_REWARDED:
            {
                int imgRes = R.drawable.icon_sun;
                // The keyword order is the same as in the new-reward case, and the sun default is
                // set before the chain, so a name matching nothing also shows the sun.
                if (treasureBox.reward_name.contains("水"))
                    imgRes = R.drawable.icon_water;
                else if (treasureBox.reward_name.contains("肥料"))
                    imgRes = R.drawable.icon_manure;
                else if (treasureBox.reward_name.contains("智慧币"))
                    imgRes = R.drawable.main_coin;
                else if (treasureBox.reward_name.contains("阳光"))
                    imgRes = R.drawable.icon_sun;
                else if (treasureBox.reward_name.contains("种子"))
                    imgRes = R.drawable.icon_seeds;
                String text = "同学，你之前已经获得过" + treasureBox.reward_name + "：* ×" + String.valueOf(treasureBox.reward_num);
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(new ImageSpan(getContext(), imgRes), text.indexOf("*"), text.indexOf("*") + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                contentView.setText(spannableString);
                okView.setVisibility(View.VISIBLE);
            }
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        // With no listener set, the method returns before dismiss(), so every button, including
        // cancel and ok, leaves the dialog open.
        if (listener == null)
            return;
        switch (v.getId())
        {
            // Cancel and ok call nothing and only reach the dismiss() below the switch.
            case R.id.iv_cancel:
                break;
            case R.id.iv_pass_ques:
                // Hands unfinished_position from the entity to the listener before the dialog is
                // dismissed.
                listener.onPassQuestion(treasureBox.unfinished_position);
                break;
            case R.id.iv_again:
                listener.onAgain();
                break;
            case R.id.iv_ok:
                break;
        }
        dismiss();
    }

    /**
     * Callbacks for the two buttons that need action from the caller; ok and cancel only dismiss.
     */
    public interface PassIssueListener
    {
        void onPassQuestion(int position);

        void onAgain();
    }
}
